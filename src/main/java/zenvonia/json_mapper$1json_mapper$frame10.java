/*
 * Maps an association list through a reader: a list of (key . value) pairs becomes a new list of
 * (key . reader(value)) pairs in the same order. Each map call creates one
 * json_mapper$1json_mapper$frame10$1json_mapper$frame11 frame. For each entry it records the entry
 * and its key in that frame before pushing the frame's onErrorProc as a handler around the reader
 * call, so a failing value is reported with its key. lambda29$check is the one-argument entry
 * point bound through the cached handle, and Linkage stores that handle.
 */
package zenvonia;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.lists.LList;
import gnu.lists.Pair;
import gnu.lists.Sequences;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Promise;
import gnu.mapping.WrongType;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;
import kawa.lib.HandlerLink;
import kawa.lib.lists;
import kawa.standard.Scheme;

public class json_mapper$1json_mapper$frame10 extends ModuleBody {
    /**
     * Applied through Scheme.applyToArgs to the cdr of every entry; it is read afresh on each
     * iteration.
     */
    Object reader;
    final CompiledProc mapProc = CompiledProc.makeResultToObject(this, handle(), null, 4097);

    /**
     * With reader r, input ((a . 1) (b . 2)) yields ((a . r(1)) (b . r(2))), and an empty list
     * yields LList.Empty. A non-list throws a mapping error built from Lit22, the input itself and
     * #f as cause.
     */
    LList map(Object json) {
        try {
            // One frame serves the whole loop. Its entry and key fields are overwritten per entry,
            // and the handler pushed for an entry is popped before the next overwrite.
            json_mapper$1json_mapper$frame10$1json_mapper$frame11 heapFrame = new json_mapper$1json_mapper$frame10$1json_mapper$frame11();
            heapFrame.outer = this;
            if (lists.isList(json)) {
                Iterator iterator = Sequences.getIterator(json);
                LList result = LList.Empty;
                // Tail pointer, so each new cell is appended in constant time while input order is
                // kept.
                Pair last = null;
                while (iterator.hasNext()) {
                    heapFrame.entry = iterator.next();
                    // Entries must be pairs. A non-pair fails here with WrongType for car before
                    // any handler is pushed, so it is not turned into a keyed mapping error.
                    Object forcedEntry = Promise.force(heapFrame.entry, Pair.class);
                    Pair entryPair;
                    try {
                        entryPair = (Pair) forcedEntry;
                    } catch (ClassCastException e) {
                        throw new WrongType(e, "car", 1, forcedEntry);
                    }
                    heapFrame.key = lists.car(entryPair);
                    // Pushed only after key and entry are set, because onError reads both.
                    HandlerLink handlerLink = HandlerLink.push(heapFrame.onErrorProc);
                    Object value;
                    try {
                        Object forcedCurrent = Promise.force(heapFrame.entry, Pair.class);
                        Pair currentPair;
                        try {
                            currentPair = (Pair) forcedCurrent;
                        } catch (ClassCastException e) {
                            throw new WrongType(e, "cdr", 1, forcedCurrent);
                        }
                        // The handler covers only the reader call. pop runs only when the reader
                        // returns normally.
                        value = Scheme.applyToArgs.apply2(reader, lists.cdr(currentPair));
                        handlerLink.pop();
                    } catch (Throwable throwable) {
                        // Any throwable from forcing the entry or from the reader goes to
                        // handlerLink.handle, and whatever that returns is thrown.
                        throw handlerLink.handle(throwable);
                    }
                    // The original key is kept and paired with the reader's result in a fresh
                    // one-element cell.
                    Pair cell = new Pair(lists.cons(heapFrame.key, value), LList.Empty);
                    if (last == null) {
                        result = cell;
                    } else {
                        last.setCdr(cell);
                    }
                    last = cell;
                }
                return result;
            }
            // Reached only when json is not a list; a list returns from inside the branch above.
            throw ExceptionWithValue.wrap(json_mapper.mappingError(json_mapper.Lit22, json, Boolean.FALSE));
        } catch (Throwable undeclared$) {
            throw rethrow(undeclared$);
        }
    }

    /**
     * Takes exactly one argument. A nonzero checkDone hands the context back; otherwise map runs
     * on the frame that owns proc.
     */
    public static Object lambda29$check(Procedure proc, CallContext context) {
        Object json = context.getNextArg();
        if (context.checkDone() != 0) {
            return context;
        }
        return ((json_mapper$1json_mapper$frame10) ((CompiledProc) proc).getModule()).map(json);
    }

    /**
     * The erased generic cast lets any Throwable, checked or not, leave map unchanged without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Resolves lambda29$check once into cell 0, or records why it failed. get rethrows a recorded
     * failure on every later call.
     */
    private static java.lang.invoke.MethodHandle handle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame10.class, "lambda29$check", procedureType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(0, null, Linkage.failure(ex));
            } catch (LinkageError er) {
                linked = Linkage.keep(0, null, er);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType procedureType() {
        Class<?>[] params = {Procedure.class, CallContext.class};
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    private static final class Linkage {

        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(1);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored survives. A thread that loses the race gets the stored one
         * back, so all frames share a single handle.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Prefers an existing LinkageError cause. Otherwise it builds the matching subtype:
         * IllegalAccessException becomes IllegalAccessError, with IncompatibleClassChangeError as
         * the fallback.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
