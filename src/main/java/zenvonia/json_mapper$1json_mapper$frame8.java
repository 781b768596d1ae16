/*
 * Builds a compiled one-argument procedure that maps each entry of a Scheme list through the
 * writter procedure and returns the results as a vector. mapList walks the list in an explicit
 * loop with one nested handler frame per call. It refreshes that frame's input and index before
 * each entry and pushes the frame's handler around the writter call, so a mapping error can be
 * re-raised with the failing index. Results are consed in reverse order and reversed once at the
 * end.
 */
package zenvonia;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.lists.LList;
import gnu.lists.Pair;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Promise;
import gnu.math.IntNum;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;
import kawa.lib.HandlerLink;
import kawa.lib.lists;
import kawa.lib.vectors;
import kawa.standard.Scheme;

public class json_mapper$1json_mapper$frame8 extends ModuleBody {
    /**
     * The procedure that mapList applies to each entry; it is read on every iteration.
     */
    Object writter;
    final CompiledProc lambda$Fn27 = CompiledProc.makeResultToObject(this, procHandle(), null, 4097);

    /**
     * Applies the writter procedure to each entry of a list.
     *
     * @param input A list
     * @return vector of the entries mapped with writter.
     *
     * Fails with a mapping error if the input is not a list; a mapping error raised for
     * an entry is rethrown with the index of that entry.
     */
    Object mapList(Object input) {
        try {
            json_mapper$1json_mapper$frame8$1json_mapper$frame9 errorFrame =
                    new json_mapper$1json_mapper$frame8$1json_mapper$frame9();
            errorFrame.staticLink = this;
            // A non-list input, improper lists included, fails before any entry is mapped, with
            // Lit20 as the message and Boolean.FALSE passed as the third argument.
            if (!lists.isList(input))
                throw ExceptionWithValue.wrap(json_mapper.mappingError(json_mapper.Lit20, input, Boolean.FALSE));

            // The index starts at Lit14 and grows by one per entry; the result list starts empty.
            IntNum i = json_mapper.Lit14;
            Object $res = LList.Empty;
            while (true) {
                Object output = $res;
                Object current = input;
                IntNum index = i;
                // These fields must hold the current entry before writter runs, because the pushed
                // handler reads them when an error reaches it.
                errorFrame.input = current;
                errorFrame.index = index;
                if (lists.isNull(errorFrame.input))
                    return vectors.list$To$Vector(lists.reverse((LList) Promise.force(output, LList.class)));
                // The handler is pushed only around the writter call; popping it on success keeps
                // it from covering the index and list bookkeeping below.
                HandlerLink handlerLink = HandlerLink.push(errorFrame.errorProc);
                Object entry;
                try {
                    entry = Scheme.applyToArgs.apply2(writter,
                            lists.car((Pair) Promise.force(errorFrame.input, Pair.class)));
                    handlerLink.pop();
                } catch (Throwable throwable) {
                    // Any throwable from car or writter is passed to handlerLink.handle, and
                    // whatever that returns is thrown.
                    throw handlerLink.handle(throwable);
                }
                // IntNum has arbitrary precision, so the index cannot overflow however long the
                // list is.
                IntNum nextIndex = IntNum.add(errorFrame.index, 1);
                Object rest = lists.cdr((Pair) Promise.force(errorFrame.input, Pair.class));
                Object nextOutput = lists.cons(entry, output);
                i = nextIndex;
                input = rest;
                $res = nextOutput;
            }
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }

    }

    public static Object lambda27$check(Procedure proc, CallContext $ctx) {
        Object input = $ctx.getNextArg();
        // The target of the cached handle: it recovers this frame from the procedure and runs
        // mapList on the single argument.
        if ($ctx.checkDone() != 0) return $ctx;
        CompiledProc cproc = (CompiledProc) proc;
        json_mapper$1json_mapper$frame8 frame = (json_mapper$1json_mapper$frame8) cproc.getModule();
        return frame.mapList(input);
    }

    private static MethodType procType() { return MethodType.methodType(Object.class, new Class[]{Procedure.class, CallContext.class}); }
    private static MethodHandle procHandle() {
        // After the first construction the stored cell is reused, returning its handle or
        // rethrowing its cached error.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame8.class, "lambda27$check", procType()), null);
            } catch (ReflectiveOperationException rof) {
                // A reflective failure is converted to a LinkageError before it is cached, so each
                // later construction fails with that same error.
                cell = Linkage.keep(0, null, Linkage.failure(rof));
            } catch (LinkageError err) {
                cell = Linkage.keep(0, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static final class Linkage {
        /**
         * A single slot, index 0, holding this class's procedure handle or its lookup failure.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(1);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is thrown on every access, not only the first.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bs, Object... args) {
            try {
                Object r = bs.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static Object constant(MethodHandle bs, Object... args) {
            try {
                if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bs.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static LinkageError failure(ReflectiveOperationException rf) {
            // A LinkageError cause is returned unchanged. Otherwise the exception type picks the
            // subclass, for example NoSuchMethodException becomes NoSuchMethodError, and anything
            // unmatched stays IncompatibleClassChangeError.
            if (rf.getCause() instanceof LinkageError)
                return (LinkageError) rf.getCause();
            LinkageError err = new IncompatibleClassChangeError(rf.getMessage());
            if (rf instanceof IllegalAccessException) err = new IllegalAccessError(rf.getMessage());
            if (rf instanceof NoSuchMethodException) err = new NoSuchMethodError(rf.getMessage());
            if (rf instanceof NoSuchFieldException) err = new NoSuchFieldError(rf.getMessage());
            err.initCause(rf.getCause() == null ? rf : rf.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
