/*
 * Turns one field of an object into a pair of the field name and its written form, packaged as a
 * one-argument procedure. Calling lambda$Fn35 reaches lambda35$check through a method handle.
 * lambda35$check takes the single argument from the call context and passes it to encodeField on
 * the same instance. encodeField applies getter to the object, then applies writter to that value
 * while a handler from a fresh inner frame is pushed, and conses field onto the output. The handle
 * is looked up once for the class and cached in Linkage, so all instances share it.
 */
package zenvonia;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.lists.Pair;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.HandlerLink;
import kawa.lib.lists;
import kawa.standard.Scheme;

public class json_mapper$1json_mapper$frame16 extends ModuleBody {

  /**
   * Applied to the value that getter returns; its result becomes the tail of the pair that
   * encodeField builds.
   */
  Object writter;


  Object field;

  Object getter;

  /**
   * Built at construction with this instance as its module, so each procedure routes calls back to
   * its own getter, writter and field.
   */
  final CompiledProc lambda$Fn35 = CompiledProc.makeResultToObject(this, createHandle(), null, 4097);

  // Reads the field via the getter, writes it and pairs the field name with the written output.
  Pair encodeField(Object obj) {
    try {
      json_mapper$1json_mapper$frame16$1json_mapper$frame17 frame = new json_mapper$1json_mapper$frame16$1json_mapper$frame17();
      // The value that was read is kept on the inner frame, which points back to this one through
      // staticLink.
      frame.staticLink = this;
      frame.field_value = Scheme.applyToArgs.apply2(getter, obj);
      // Only the writter call runs under the pushed handler, so a throw from getter escapes
      // without it. On success the link is popped before the pair is built; on a throw, the
      // exception goes to link.handle and its result is what gets thrown.
      HandlerLink link = HandlerLink.push(frame.lambda$Fn36);
      Object output;
      try {
        output = Scheme.applyToArgs.apply2(writter, frame.field_value);
        link.pop();
      } catch (Throwable ex) { throw link.handle(ex); }
      return lists.cons(field, output);
    } catch (Throwable ex) { throw rethrow(ex); }
  }

  public static Object lambda35$check(Procedure thisProc, CallContext ctx) {
    Object obj = ctx.getNextArg();

    // When checkDone returns nonzero, the context itself is returned and encodeField is not
    // called.
    if (ctx.checkDone() != 0)
      return ctx;
    else return ( ( (json_mapper$1json_mapper$frame16) ( ( (CompiledProc) thisProc ).getModule() ) ).encodeField(obj) );
  }

  /**
   * Rethrows any throwable unchanged, checked or not, without wrapping. The RuntimeException
   * return type only lets callers write throw rethrow(ex); the method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }

  private static MethodHandle createHandle() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // If two threads race here, the compare-and-set in keep lets only the first Linkage into
        // cell 0, and both threads get that one back.
        linked = Linkage.keep(0, MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame16.class, "lambda35$check", createType()), null);
      } catch (ReflectiveOperationException ex) {
        // A failed reflective lookup is turned into a LinkageError and cached like a success.
        linked = Linkage.keep(0, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(0, null, ex);
      }
    }
    // A cached LinkageError is thrown again on every get, so a failed lookup makes every later
    // instance fail the same way.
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
    static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause(); LinkageError ex = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) ex = new IllegalAccessError(thrown.getMessage());
    if (thrown instanceof NoSuchMethodException) ex = new NoSuchMethodError(thrown.getMessage());
    if (thrown instanceof NoSuchFieldException) ex = new NoSuchFieldError(thrown.getMessage());
    ex.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return ex; }
    static <T extends Throwable> RuntimeException see(Throwable thrown) throws T { throw (T) thrown; }

  }
}
