/*
 * Reads each element of a Scheme vector through the procedure held in reader and returns the
 * results as a list in the same order. readAll refuses a non-vector with a mapping error, fills a
 * same-length output vector by applying reader to each element, and converts that vector to a list
 * at the end. Each call creates a frame7 holding the input and the current index; its lambda$Fn26
 * is pushed as the handler around each element, and that handler rewraps a mapping error so it
 * names the index. lambda$Fn25 reaches readAll through a cached handle to lambda25$check.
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

public class json_mapper$1json_mapper$frame6 extends ModuleBody {
  /**
   * Applied through Scheme.applyToArgs to one element at a time; read afresh on each pass of the
   * loop.
   */
  Object reader;

  /**
   * Result is a list, not a vector: a three-element input gives a three-element list in input
   * order, and a zero-length input gives an empty list.
   */
  Object readAll(Object input) {
    try {
      // The handler frame shares input and index with this loop through its fields, so the index
      // it reports is the one current when an element fails.
      json_mapper$1json_mapper$frame6$1json_mapper$frame7 frame = new json_mapper$1json_mapper$frame6$1json_mapper$frame7();
      frame.staticLink = this;
      frame.input = input;
      // Non-vector input fails at once with a mapping error built from Lit18, the input and false.
      if (!vectors.isVector(frame.input)) {
        throw ExceptionWithValue.wrap(json_mapper.mappingError(json_mapper.Lit18, frame.input, Boolean.FALSE));
      } 
      // Forcing precedes the cast; a non-FVector is reported as WrongType on argument 1 of
      // vector-length.
      Object forced = Promise.force(frame.input, FVector.class);
      FVector vector;
      try {
        vector = FVector.cast(forced);
      } catch (ClassCastException e) {
        throw new WrongType(e, "vector-length", 1, forced);
      } 
      // Output is sized once from the input length, before the loop runs.
      FVector output = vectors.makeVector(vectors.vectorLength(vector));
      // Counting starts from the IntNum in Lit14 and steps by one; the IntNum is narrowed to an
      // int only where the vector calls need it.
      frame.index = json_mapper.Lit14;
      while (true) {
        // Length is read again from the forced input on each pass; the loop ends when the index
        // reaches or passes it.
        Object current = Promise.force(frame.input, FVector.class);
        FVector currentVector;
        try {
          currentVector = FVector.cast(current);
        } catch (ClassCastException e) {
          throw new WrongType(e, "vector-length", 1, current);
        } 
        if (IntNum.compare(frame.index, vectors.vectorLength(currentVector)) >= 0)
          break;
        // element failures are reported through the frame's handler
        HandlerLink mark = HandlerLink.push(frame.lambda$Fn26);
        // A successful element pops the handler before the index moves on; any throwable goes to
        // mark.handle and its return value is thrown, which ends both the loop and readAll.
        try {
          IntNum setIndex = frame.index;
          int position;
          try {
            // Converted under the vector-set! label here and under vector-ref below, so each
            // conversion error names its own call.
            position = setIndex.intValue();
          } catch (ClassCastException e) {
            throw new WrongType(e, "vector-set!", 2, setIndex);
          } 
          Procedure apply = Scheme.applyToArgs;
          Object source = Promise.force(frame.input, FVector.class);
          FVector sourceVector;
          try {
            sourceVector = FVector.cast(source);
          } catch (ClassCastException e) {
            throw new WrongType(e, "vector-ref", 1, source);
          } 
          IntNum refIndex = frame.index;
          int refPosition;
          try {
            refPosition = refIndex.intValue();
          } catch (ClassCastException e) {
            throw new WrongType(e, "vector-ref", 2, refIndex);
          } 
          Object element = vectors.vectorRef(sourceVector, refPosition);
          // reader gets the element as its only argument; its result lands at the same position in
          // output.
          Object read = apply.apply2(this.reader, element);
          vectors.vectorSet$Ex(output, position, read);
          mark.pop();
        } catch (Throwable ex) {
          throw mark.handle(ex);
        } 
        frame.index = IntNum.add(frame.index, 1);
      } 
      // The filled vector becomes a list only after every element has been read without error.
      return vectors.vector$To$List(output);
    } catch (Throwable ex) {
      // Any throwable, checked or not, leaves unchanged through rethrow.
      throw rethrow(ex);
    } 
  }

  /**
   * Takes one argument from the context; a nonzero checkDone returns the context itself and
   * readAll is skipped.
   */
  public static Object lambda25$check(Procedure procedure, CallContext context) {
    Object argument;
    argument = context.getNextArg();
    return context.checkDone() != 0 ? context : ((json_mapper$1json_mapper$frame6)((CompiledProc)procedure).getModule()).readAll(argument);
  }

  /**
   * Rethrows without wrapping; the unchecked type parameter lets checked exceptions through
   * undeclared.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  /**
   * Each instance gets its own procedure, while the handle beneath it is shared across instances
   * through Linkage slot 0.
   */
  final CompiledProc lambda$Fn25 = CompiledProc.makeResultToObject(this, linkHandle(), null, 4097);

  /**
   * A filled slot is returned directly; otherwise the lookup of lambda25$check is stored with keep
   * and the slot's content returned, so all callers see the first stored handle or error, and an
   * error is thrown on every call.
   */
  private static MethodHandle linkHandle() {
    Linkage linked = Linkage.cells.get(0);
    if (linked != null)
      return (MethodHandle)linked.get(); 
    try {
      return (MethodHandle)(Linkage.keep(0, MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame6.class, "lambda25$check", linkType()), null)).get();
    } catch (ReflectiveOperationException reflectiveOperationException) {
      linked = Linkage.keep(0, null, Linkage.failure(reflectiveOperationException));
    } catch (LinkageError linkageError) {
      linked = Linkage.keep(0, null, linkageError);
    } 
    return (MethodHandle)linked.get();
  }

  /**
   * Must match lambda25$check, Object returned from (Procedure, CallContext), or findStatic fails.
   */
  private static MethodType linkType() {
    Class[] parameters = { Procedure.class, CallContext.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Holds either the resolved handle or the LinkageError from resolving it, in a single slot.
   */
  private static final class Linkage {
    final LinkageError error;
    final Object value;
    
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(1);
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * The first record stored wins; compareAndSet leaves a filled slot untouched and the stored
     * record is returned.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * A stored error is rethrown every time instead of retrying.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Result must be a CallSite whose target type equals arguments[2]; otherwise
     * WrongMethodTypeException or ClassCastException is raised inside BootstrapMethodError, while
     * Errors pass straight through.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object object = bootstrap.invokeWithArguments(arguments);
        if (object instanceof CallSite) {
          if (((CallSite)object).getTarget().type().equals(arguments[2]))
            return object; 
          throw new WrongMethodTypeException();
        } 
        throw new ClassCastException();
      } catch (Error error1) {
        throw error1;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Requires a Lookup first parameter among at least two; the bootstrap result is cast via an
     * identity handle for the class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && 
          bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); 
        throw new BootstrapMethodError();
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Returns a LinkageError cause directly, else maps access, method and field lookup failures to
     * their LinkageError subtypes and everything else to IncompatibleClassChangeError, with the
     * message kept and the cause recorded.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        incompatibleClassChangeError = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        incompatibleClassChangeError = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        incompatibleClassChangeError = new NoSuchFieldError(thrown.getMessage()); 
      incompatibleClassChangeError.initCause(
          (thrown.getCause() == null) ? thrown : thrown.getCause());
      return incompatibleClassChangeError;
    }
    
    /**
     * Same unchecked rethrow as the outer class's rethrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
