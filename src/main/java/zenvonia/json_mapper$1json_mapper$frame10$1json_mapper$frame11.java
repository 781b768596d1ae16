/*
 * Turns an error raised while one entry's value is being read into a mapping error that names that
 * entry's key. The map loop of json_mapper$1json_mapper$frame10 stores the current pair and its
 * key in entry and key, then pushes onErrorProc as a handler around the reader call. When that
 * procedure is invoked with an error, lambda30$check unpacks its single argument and calls onError
 * on the frame that owns the procedure. onError rethrows only errors that
 * json_mapper.isMappingError accepts, rebuilt with a key-specific message. Linkage caches the
 * method handle behind onErrorProc.
 */
package zenvonia;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.lists.FString;
import gnu.lists.Pair;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Promise;
import gnu.mapping.Symbol;
import gnu.mapping.Values;
import gnu.mapping.WrongType;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;
import kawa.lib.kawa.mstrings;
import kawa.lib.lists;
import kawa.lib.misc;

public class json_mapper$1json_mapper$frame10$1json_mapper$frame11 extends ModuleBody {
    /**
     * Current (key . value) pair being mapped, rewritten by the map loop before each reader call,
     * so onError always reports the entry whose value failed.
     */
    Object entry;
    /**
     * Car of entry. It must force to a Symbol when onError runs, or a WrongType for symbol->string
     * is thrown in place of the mapping error.
     */
    Object key;
    json_mapper$1json_mapper$frame10 outer;
    /**
     * One-argument procedure whose calls reach lambda30$check through the cached handle. It is
     * built per frame, but the lookup behind handle() is stored once per class.
     */
    final CompiledProc onErrorProc = CompiledProc.makeResultToObject(this, handle(), null, 4097);

    /**
     * Errors rejected by isMappingError fall through, and the method returns normally. A mapping
     * error is replaced by a new one whose cause is err. For example, key foo in entry (foo . 5)
     * gives message Lit23 followed by "foo", with value 5.
     */
    void onError(Object err) {
        try {
            if (json_mapper.isMappingError(err)) {
                CharSequence[] parts = new CharSequence[2];
                parts[0] = json_mapper.Lit23;
                Object forcedKey = Promise.force(this.key, Symbol.class);
                Symbol keySymbol;
                try {
                    keySymbol = (Symbol) forcedKey;
                } catch (ClassCastException e) {
                    throw new WrongType(e, "symbol->string", 1, forcedKey);
                }
                parts[1] = misc.symbol$To$String(keySymbol);
                FString message = mstrings.stringAppend(parts);
                Object forcedEntry = Promise.force(this.entry, Pair.class);
                Pair entryPair;
                try {
                    entryPair = (Pair) forcedEntry;
                } catch (ClassCastException e) {
                    throw new WrongType(e, "cdr", 1, forcedEntry);
                }
                // The untouched value from the entry, not any reader output, is attached to the
                // new error.
                Object value = lists.cdr(entryPair);
                throw ExceptionWithValue.wrap(json_mapper.mappingError(message, value, err));
            }
        } catch (Throwable undeclared$) {
            // Throws any throwable unchanged, checked or not, including the wrapped mapping error
            // built above.
            throw rethrow(undeclared$);
        }
    }

    /**
     * Takes exactly one argument. When checkDone returns nonzero, the context is handed back
     * instead of running. Otherwise onError runs on the owning frame, and an empty result is
     * returned if it did not throw.
     */
    public static Object lambda30$check(Procedure proc, CallContext context) {
        Object err = context.getNextArg();
        if (context.checkDone() != 0) {
            return context;
        }
        ((json_mapper$1json_mapper$frame10$1json_mapper$frame11) ((CompiledProc) proc).getModule()).onError(err);
        return Values.empty;
    }

    /**
     * T is inferred as RuntimeException at the call site, so the erased cast lets any Throwable
     * escape without a throws clause. The return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Resolves lambda30$check and stores the handle, or the lookup failure, in cell 0. Later calls
     * reuse the stored Linkage, and a stored failure is rethrown by get on every call.
     */
    private static java.lang.invoke.MethodHandle handle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame10$1json_mapper$frame11.class, "lambda30$check", procedureType()), null);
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

        /**
         * A single slot, index 0, holds this class's handle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(1);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored. A thread that loses the race gets the
         * winner's entry back, so all callers share one handle or one error.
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
         * Maps a reflective failure to the matching LinkageError, and reuses a cause that already
         * is one. For example, NoSuchMethodException becomes NoSuchMethodError with the same
         * message. IncompatibleClassChangeError covers other kinds.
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
