/*
 * Adds an element's position to a mapping error raised while a vector element is read, and links
 * to an enclosing json_mapper$1json_mapper$frame4 through staticLink. Calling lambda$Fn24 reaches
 * lambda24$check through a method handle that is looked up once and cached in Linkage.
 * lambda24$check takes one argument and passes it to handleError on this instance. handleError
 * reads input and index from the instance at the moment the error arrives, so both must already
 * describe the failing element.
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

public class json_mapper$1json_mapper$frame4$1json_mapper$frame5 extends ModuleBody {

  /**
   * Attached to the rethrown error as the value that failed to map.
   */
  Object input;

  /**
   * Read only when an error arrives; its decimal form ends the new message.
   */
  IntNum index;


  json_mapper$1json_mapper$frame4 staticLink;

  /**
   * Built at construction with this instance as its module, so the handler always reads this
   * frame's input and index.
   */
  final CompiledProc lambda$Fn24 = CompiledProc.makeResultToObject(this, createHandle(), null, 4097);

  // Rewraps a mapping error with the index of the failing vector element.
  void handleError(Object err) {
    try {
      // Only mapping errors are rewrapped. With index 5, the message becomes Lit17 followed by
      // "5", with input as the value and err kept as the nested error. Any other error makes
      // handleError return normally.
      if (json_mapper.isMappingError(err)) throw ExceptionWithValue.wrap(json_mapper.mappingError(mstrings.stringAppend(new CharSequence[]{ json_mapper.Lit17, numbers.number$To$String(index) }), input, err));
    } catch (Throwable ex) { throw rethrow(ex); }
  }

  public static Object lambda24$check(Procedure thisProc, CallContext ctx) {
    Object err = ctx.getNextArg();

    // When checkDone returns nonzero, the context is returned and handleError is skipped;
    // otherwise handleError runs and the procedure yields no values.
    if (ctx.checkDone() != 0)
      return ctx;
    else { ( (json_mapper$1json_mapper$frame4$1json_mapper$frame5) ( ( (CompiledProc) thisProc ).getModule() ) ).handleError(err);
    return Values.empty; }
  }

  /**
   * Rethrows any throwable unchanged without wrapping; the declared return type only lets callers
   * write throw rethrow(ex).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }

  private static MethodHandle createHandle() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // If two threads race here, the compare-and-set in keep lets only the first result into
        // cell 0, and both threads use that one.
        linked = Linkage.keep(0, MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame4$1json_mapper$frame5.class, "lambda24$check", createType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(0, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(0, null, ex);
      }
    }
    // A cached LinkageError is thrown again on every get, so a failed lookup fails every later
    // instance in the same way.
    return (MethodHandle) linked.get();
  }
  private static MethodType createType() { return MethodType.methodType(Object.class, new Class<?>[]{Procedure.class, CallContext.class}); }

  // Caches the linked method handle, or the linkage error it failed with.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(1);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
    Object get() { if (error != null) throw error;
    return value; }
    static Object site(MethodHandle bootstrap, Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if ( !(made instanceof CallSite) ) throw new ClassCastException(); if ( !((CallSite) made).getTarget().type().equals(arguments[2]) ) throw new WrongMethodTypeException(); return made; } catch (Error e) { throw e; }  catch (Throwable e) { throw new BootstrapMethodError(e); } }

    static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error e) { throw e; }  catch (Throwable e) { throw new BootstrapMethodError(e); } }
    /**
     * A LinkageError cause is returned as is; otherwise the reflective exception is mapped to the
     * matching linkage error, with IncompatibleClassChangeError as the fallback.
     */
    static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause(); LinkageError ex = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) ex = new IllegalAccessError(thrown.getMessage());
    if (thrown instanceof NoSuchMethodException) ex = new NoSuchMethodError(thrown.getMessage());
    if (thrown instanceof NoSuchFieldException) ex = new NoSuchFieldError(thrown.getMessage());
    ex.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return ex; }
    static <T extends Throwable> RuntimeException see(Throwable thrown) throws T { throw (T) thrown; }

  }
}
