/*
 * Holds the state for one entry of a list mapping and exposes a compiled one-argument procedure.
 * When this procedure is pushed as a handler, it turns a mapping error raised for that entry into
 * a new mapping error that names the entry's index. The enclosing frame rewrites input and index
 * before each entry, so the handler reads whichever entry is current when it runs. The procedure's
 * method handle is looked up once per class and cached in a single Linkage cell, and a lookup
 * failure is cached the same way.
 */
package zenvonia;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Values;
import gnu.math.IntNum;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;
import kawa.lib.kawa.mstrings;
import kawa.lib.numbers;

public class json_mapper$1json_mapper$frame8$1json_mapper$frame9 extends ModuleBody {
    /**
     * The remaining list, starting at the entry being mapped; mapList sets it together with index
     * before each writter call.
     */
    Object input;
    IntNum index;
    json_mapper$1json_mapper$frame8 staticLink;
    /**
     * Built with this instance as its module, so that lambda28$check can cast getModule back to
     * this class and read the current input and index.
     */
    final CompiledProc errorProc = CompiledProc.makeResultToObject(this, procHandle(), null, 4097);

    /** Error handler for one list entry: wraps a mapping error with the index of the failing entry. */
    void rethrowMappingError(Object err) {
        try {
            // An error that is not a mapping error falls through and the method returns normally.
            // A mapping error is wrapped in a new one whose message is Lit21 followed by the index
            // as decimal text, with the remaining list and the original error passed along.
            if (json_mapper.isMappingError(err))
                throw ExceptionWithValue.wrap(
                    json_mapper.mappingError(mstrings.stringAppend(new CharSequence[]{json_mapper.Lit21,
                            numbers.number$To$String(this.index)}), this.input, err));
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /** Entry point for the compiled procedure: takes one argument and calls `rethrowMappingError`. */
    public static Object lambda28$check(Procedure proc, CallContext $ctx) {
        Object err = $ctx.getNextArg();
        // A non-zero checkDone result stops the call before the handler runs and returns the
        // context itself.
        if ($ctx.checkDone() != 0) return $ctx;
        CompiledProc cproc = (CompiledProc) proc;
        json_mapper$1json_mapper$frame8$1json_mapper$frame9 frame =
                (json_mapper$1json_mapper$frame8$1json_mapper$frame9) cproc.getModule();
        frame.rethrowMappingError(err);
        // Reached only when the error was not a mapping error; the handler then yields no values.
        return Values.empty;
    }

    private static MethodType procType() { return MethodType.methodType(Object.class, new Class[]{Procedure.class, CallContext.class}); }
    private static MethodHandle procHandle() {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                // Two threads may both reach this lookup; keep stores only the first cell and
                // hands that same cell to both.
                cell = Linkage.keep(0, MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame8$1json_mapper$frame9.class, "lambda28$check", procType()), null);
            } catch (ReflectiveOperationException rof) {
                cell = Linkage.keep(0, null, Linkage.failure(rof));
            } catch (LinkageError err) {
                cell = Linkage.keep(0, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(1);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet against null makes the first stored cell permanent; a losing caller's
            // cell is dropped, and the caller receives the winner's.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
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
            // The cast to T is unchecked and erased, so t is rethrown as itself, checked or not;
            // the RuntimeException return type lets callers write throw pass(t).
            throw (T) t;
        }
    }
}
