/*
 * Maps a vector element by element. readElements checks that the input is a vector, allocates a
 * result vector of the same length, and fills each slot with reader applied to the matching input
 * element. Each element is read with the inner frame's errorHandler pushed. That frame also holds
 * the input and the current index, so an error from reader can be reported with its position. A
 * non-vector input throws a mapping error carrying the input and #f. Calling lambda$Fn21 reaches
 * lambda21$check through a method handle cached once in Linkage, and that method passes the single
 * argument to readElements.
 */
package zenvonia;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.lists.FVector;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Promise;
import gnu.mapping.WrongType;
import gnu.math.IntNum;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;
import kawa.lib.HandlerLink;
import kawa.lib.vectors;
import kawa.standard.Scheme;

public class json_mapper$1json_mapper$frame2 extends ModuleBody {

  /**
   * Applied to each element in turn; anything it throws passes through the inner frame's
   * errorHandler.
   */
  Object reader;

  final CompiledProc lambda$Fn21 = CompiledProc.makeResultToObject(this, createHandle(), null, 4097);

  // Applies the reader to each element of the input vector, collecting the results in a new vector.
  Object readElements(Object vec) {
    try {
      // A fresh inner frame per call keeps input and index separate between calls, including
      // nested ones.
      json_mapper$1json_mapper$frame2$1json_mapper$frame3 frame = new json_mapper$1json_mapper$frame2$1json_mapper$frame3();
      frame.staticLink = this;
      frame.input = vec;
      if (vectors.isVector(frame.input)) {
        Object obj = Promise.force(frame.input, FVector.class);
        FVector vec2;
        // Forcing resolves a possibly delayed input. A value that passed isVector but still fails
        // the cast is reported as a wrong type for vector-length, argument 1.
        try { vec2 = FVector.cast(obj); } catch (ClassCastException ex) { throw new WrongType(ex, "vector-length", 1, obj); }
        // The result has exactly the input's length, so every slot is filled by the loop before it
        // returns.
        FVector result = vectors.makeVector(vectors.vectorLength(vec2));
        // The counter starts at Lit14 and grows by one on each pass. It is stored in frame.index
        // so the handler can read it.
        IntNum i = json_mapper.Lit14;
        for ( ; ; i = IntNum.add(frame.index, 1)) {
          frame.index = i;
          // The input is forced and cast again on every pass rather than reusing vec2. The loop
          // returns result once index is no longer below the length, for example at 3 for a
          // three-element vector.
          Object obj2 = Promise.force(frame.input, FVector.class);
          FVector vec3;
          try { vec3 = FVector.cast(obj2); } catch (ClassCastException ex) { throw new WrongType(ex, "vector-length", 1, obj2); }
          if ( IntNum.compare(frame.index, vectors.vectorLength(vec3)) >= 0 ) return result;
          // The handler is pushed once per element, so an error names the exact failing index. pop
          // runs only after the element has been stored; a throw goes to link.handle instead.
          HandlerLink link = HandlerLink.push(frame.errorHandler);
          try { int j;
          // An index that cannot be converted to int is reported as a wrong type for vector-set!,
          // argument 2. The read below reports the same problem for vector-ref.
          try { j = frame.index.intValue(); } catch (ClassCastException ex) { throw new WrongType(ex, "vector-set!", 2, frame.index); }
            Object obj4 = Promise.force(frame.input, FVector.class);
            FVector vec4;
            try { vec4 = FVector.cast(obj4); } catch (ClassCastException ex) { throw new WrongType(ex, "vector-ref", 1, obj4); }
            int k;
            try { k = frame.index.intValue(); } catch (ClassCastException ex) { throw new WrongType(ex, "vector-ref", 2, frame.index); }
            // The element is read at k and the reader's result is written at j. Both come from the
            // same index, so the output keeps the input's order.
            vectors.vectorSet$Ex(result, j, Scheme.applyToArgs.apply2(reader, vectors.vectorRef(vec4, k)));
            link.pop();
          } catch (Throwable ex) { throw link.handle(ex); }
        }
      }
      else {
        // Non-vector input fails at once with message Lit13, the input itself, and #f in place of
        // a nested error.
        throw ExceptionWithValue.wrap(json_mapper.mappingError(json_mapper.Lit13, frame.input, Boolean.FALSE)); }
    } catch (Throwable ex) { throw rethrow(ex); }
  }

  public static Object lambda21$check(Procedure thisProc, CallContext ctx) {
    Object vec = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return ( ( (json_mapper$1json_mapper$frame2) ( ( (CompiledProc) thisProc ).getModule() ) ).readElements(vec) );
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }

  private static MethodHandle createHandle() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame2.class, "lambda21$check", createType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(0, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(0, null, ex);
      }
    }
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
