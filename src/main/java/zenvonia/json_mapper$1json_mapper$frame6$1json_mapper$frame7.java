/*
 * Per-call frame used by readAll, holding the input vector and the index of the element being
 * read; its procedure lambda$Fn26 takes one raised value. When that value is a mapping error,
 * checkMappingError throws a new mapping error whose message is Lit19 followed by the index as
 * text, with the input as source and the original error as third argument, so the failure names
 * the element position. Any other value makes it return normally. The handle to lambda26$check is
 * looked up once per class and cached in Linkage.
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

public class json_mapper$1json_mapper$frame6$1json_mapper$frame7 extends ModuleBody {
  /**
   * Set by readAll before the loop, and given as the source of the rewrapped error.
   */
  Object input;
  
  /**
   * Assigned by readAll; nothing in this class reads it.
   */
  json_mapper$1json_mapper$frame6 staticLink;
  
  /**
   * readAll moves this forward after each successful element, so the handler reports the position
   * current when the error was raised.
   */
  IntNum index;
  
  /**
   * Example: a mapping error at index 3 becomes a mapping error whose message is Lit19 followed by
   * "3", with input as source and the first error nested as the third argument; a value that is
   * not a mapping error causes no throw here.
   */
  void checkMappingError(Object err) {
    try {
      // wrap mapping errors with the index of the failing element
      if (json_mapper.isMappingError(err)) {
        // number->string gives the index in decimal, and string-append joins it after the Lit19
        // prefix.
        CharSequence parts[] = { json_mapper.Lit19, numbers.number$To$String(this.index) };
        Object source = this.input;
        throw ExceptionWithValue.wrap(json_mapper.mappingError(mstrings.stringAppend(parts), source, err));
      } 
    } catch (Throwable throwable) {
      // The rewrapped error also passes through this catch and leaves unchanged via rethrow, like
      // any other throwable.
      throw rethrow(throwable);
    } 
  }
  
  /**
   * Reads the single argument; a nonzero checkDone returns the context instead, otherwise
   * checkMappingError runs and, if it returns, the result is Values.empty, meaning no values.
   */
  public static Object lambda26$check(Procedure procedure, CallContext context) {
    Object argument = context.getNextArg();
    if (context.checkDone() != 0)
      return context; 
    ((json_mapper$1json_mapper$frame6$1json_mapper$frame7)((CompiledProc)procedure).getModule()).checkMappingError(argument);
    return Values.empty;
  }
  
  /**
   * Throws its argument as is; the unchecked type parameter lets checked exceptions through
   * without wrapping.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
  
  /**
   * Built in the constructor so each frame has its own procedure bound to itself; readAll pushes
   * it as the handler for every element.
   */
  final CompiledProc lambda$Fn26;
  
  public json_mapper$1json_mapper$frame6$1json_mapper$frame7() {
    this.lambda$Fn26 = CompiledProc.makeResultToObject(this, linkHandle(), null, 4097);
  }
  
  /**
   * The first stored outcome of looking up lambda26$check, handle or failure, is reused by every
   * later call; a stored failure is thrown each time.
   */
  private static MethodHandle linkHandle() {
    Linkage linked = Linkage.cells.get(0);
    if (linked != null)
      return (MethodHandle)linked.get(); 
    try {
      return (MethodHandle)(Linkage.keep(0, MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame6$1json_mapper$frame7.class, "lambda26$check", linkType()), null)).get();
    } catch (ReflectiveOperationException reflectiveOperationException) {
      linked = Linkage.keep(0, null, Linkage.failure(reflectiveOperationException));
    } catch (LinkageError linkageError) {
      linked = Linkage.keep(0, null, linkageError);
    } 
    return (MethodHandle)linked.get();
  }
  
  /**
   * Must match lambda26$check's signature, (Procedure, CallContext) returning Object.
   */
  private static MethodType linkType() {
    Class[] parameters = { Procedure.class, CallContext.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * Same one-slot linkage cache as the outer frames, holding only this class's handle or its
   * lookup error.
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
     * Only an empty slot is written, so concurrent first calls agree on one record.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Returns a CallSite only when its target type equals arguments[2]; other failures are raised
     * as BootstrapMethodError, Errors pass through.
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
     * Turns a reflective failure into the matching LinkageError subtype, or returns a LinkageError
     * cause directly; the new error keeps the message and records the cause, or the exception
     * itself when there is none.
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
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
