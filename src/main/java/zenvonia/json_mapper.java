/*
 * Builds procedure objects for ten Scheme-callable entry points: six one-argument factories, two
 * three-argument factories, a constructor for an error record and a predicate for that record.
 * Each public CompiledProc field holds a method handle to a matching $check method. That method
 * pulls the arguments out of a CallContext, returns the context when checkDone rejects them, and
 * otherwise calls the plain static method. The handles are looked up once, during class
 * initialization, and are kept in Linkage cells 0 to 9 in field order. A failed lookup is
 * therefore thrown as a LinkageError while the class initializes.
 */
package zenvonia;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.lists.IString;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Symbol;
import gnu.math.IntNum;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class json_mapper extends ModuleBody {

  /**
   * Each field passes its own cell index, and that index must differ from every other field's. If
   * a second field reused cell 0, it would get the vectorReader$check handle already stored there
   * instead of its own.
   */
  public static final CompiledProc vector$Mnreader = CompiledProc.makeResultToObject(json_mapper.class, createHandle(0, "vectorReader$check"), Symbol.valueOf("vector-reader"), 4097);
  public static final CompiledProc vector$Mnwritter = CompiledProc.makeResultToObject(json_mapper.class, createHandle(1, "vectorWritter$check"), Symbol.valueOf("vector-writter"), 4097);
  public static final CompiledProc list$Mnreader = CompiledProc.makeResultToObject(json_mapper.class, createHandle(2, "listReader$check"), Symbol.valueOf("list-reader"), 4097);
  public static final CompiledProc list$Mnwritter = CompiledProc.makeResultToObject(json_mapper.class, createHandle(3, "listWritter$check"), Symbol.valueOf("list-writter"), 4097);
  public static final CompiledProc alist$Mnreader = CompiledProc.makeResultToObject(json_mapper.class, createHandle(4, "alistReader$check"), Symbol.valueOf("alist-reader"), 4097);
  public static final CompiledProc alist$Mnwritter = CompiledProc.makeResultToObject(json_mapper.class, createHandle(5, "alistWritter$check"), Symbol.valueOf("alist-writter"), 4097);
  public static final CompiledProc field$Mnreader = CompiledProc.makeResultToObject(json_mapper.class, createHandle(6, "fieldReader$check"), Symbol.valueOf("field-reader"), 12291);
  public static final CompiledProc field$Mnwritter = CompiledProc.makeResultToObject(json_mapper.class, createHandle(7, "fieldWritter$check"), Symbol.valueOf("field-writter"), 12291);
  public static final CompiledProc mapping$Mnerror = CompiledProc.makeResultToObject(json_mapper.class, createHandle(8, "mappingError$check"), Symbol.valueOf("mapping-error"), 12291);
  public static final CompiledProc mapping$Mnerror$Qu = CompiledProc.makeResultToObject(json_mapper.class, createHandle(9, "isMappingError$check"), Symbol.valueOf("mapping-error?"), 4097);

  static final IString Lit13 = IString.valueOf("vector-reader: input is not a JSON array");
  static final IntNum Lit14 = IntNum.make(0);
  static final IString Lit15 = IString.valueOf("vector-reader: failed to read element at index ");
  static final IString Lit16 = IString.valueOf("vector-writter: input is not a vector");
  static final IString Lit17 = IString.valueOf("vector-writter: failed to write element at index ");
  static final IString Lit18 = IString.valueOf("list-reader: input is not a JSON array");
  static final IString Lit19 = IString.valueOf("list-reader: failed to read element at index ");
  static final IString Lit20 = IString.valueOf("list-writter: input is not a list");
  static final IString Lit21 = IString.valueOf("list-writter: failed to write entry at index ");
  static final IString Lit22 = IString.valueOf("alist-reader: input is not a JSON object");
  static final IString Lit23 = IString.valueOf("alist-reader: failed to read the value of key ");
  static final IString Lit24 = IString.valueOf("alist-writter: input is not an alist");
  static final IString Lit25 = IString.valueOf("alist-writter: failed to write the value of key ");
  static final IString Lit26 = IString.valueOf("field-reader: failed to read field '");
  static final IString Lit27 = IString.valueOf("'");
  static final IString Lit28 = IString.valueOf("field-writter: failed to write field '");

  // The value of a mapping error: what failed, the input it failed on, and the mapping error it wraps, or #f.
  public static class mapping$Mnerror {
    public Object message;
    public Object input;
    public Object cause;

    mapping$Mnerror(Object message, Object input, Object cause) { this.message = message; this.input = input; this.cause = cause; }
  }

  /**
   * Each call makes a new frame that holds the reader and returns the procedure stored in that
   * frame, so two calls with different readers give procedures from two separate frames.
   */
  public static Procedure vectorReader(Object reader) {
    json_mapper$1json_mapper$frame2 frame = new json_mapper$1json_mapper$frame2();
    frame.reader = reader;
    return frame.lambda$Fn21;
  }

  public static Procedure vectorWritter(Object writter) {
    json_mapper$1json_mapper$frame4 frame = new json_mapper$1json_mapper$frame4();
    frame.writter = writter;
    return frame.lambda$Fn23;
  }

  public static Procedure listReader(Object reader) {
    json_mapper$1json_mapper$frame6 frame = new json_mapper$1json_mapper$frame6();
    frame.reader = reader;
    return frame.lambda$Fn25;
  }

  public static Procedure listWritter(Object writter) {
    json_mapper$1json_mapper$frame8 frame = new json_mapper$1json_mapper$frame8();
    frame.writter = writter;
    return frame.lambda$Fn27;
  }

  public static Procedure alistReader(Object reader) {
    json_mapper$1json_mapper$frame10 frame = new json_mapper$1json_mapper$frame10();
    frame.reader = reader;
    return frame.mapProc;
  }

  public static Procedure alistWritter(Object writter) {
    json_mapper$1json_mapper$frame12 frame = new json_mapper$1json_mapper$frame12();
    frame.writter = writter;
    return frame.lambda$Fn31;
  }

  /**
   * All three arguments are stored as passed. None is called, forced or type-checked here.
   */
  public static Procedure fieldReader(Object field, Object reader, Object default_promise) {
    json_mapper$1json_mapper$frame14 frame = new json_mapper$1json_mapper$frame14();
    frame.field = field;
    frame.reader = reader;
    frame.default_promise = default_promise;
    return frame.lambda$Fn33;
  }

  public static Procedure fieldWritter(Object field, Object getter, Object writter) {
    json_mapper$1json_mapper$frame16 frame = new json_mapper$1json_mapper$frame16();
    frame.field = field;
    frame.getter = getter;
    frame.writter = writter;
    return frame.lambda$Fn35;
  }

  /**
   * No argument is checked. To nest errors, pass an earlier result of this method as the cause.
   */
  public static Object mappingError(Object message, Object input, Object cause) { return new mapping$Mnerror(message, input, cause); }

  /**
   * Any value not built as a mapping$Mnerror, null included, gives false.
   */
  public static boolean isMappingError(Object obj) { return obj instanceof mapping$Mnerror; }

  /**
   * Every $check method has the (Procedure, CallContext) -> Object shape that createType
   * describes, which findStatic needs to locate it by name.
   */
  public static Object vectorReader$check(Procedure thisProc, CallContext ctx) {
    Object reader = ctx.getNextArg();

    // A nonzero status from checkDone means the supplied arguments did not fit. The context itself
    // is then returned in place of a result, and the factory is never called.
    if (ctx.checkDone() != 0)
      return ctx;
    else return vectorReader(reader);
  }

  public static Object vectorWritter$check(Procedure thisProc, CallContext ctx) {
    Object writter = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return vectorWritter(writter);
  }

  public static Object listReader$check(Procedure thisProc, CallContext ctx) {
    Object reader = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return listReader(reader);
  }

  public static Object listWritter$check(Procedure thisProc, CallContext ctx) {
    Object writter = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return listWritter(writter);
  }

  public static Object alistReader$check(Procedure thisProc, CallContext ctx) {
    Object reader = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return alistReader(reader);
  }

  public static Object alistWritter$check(Procedure thisProc, CallContext ctx) {
    Object writter = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return alistWritter(writter);
  }

  /**
   * The arguments are read in the order field, reader, default_promise, so callers must pass them
   * in that order.
   */
  public static Object fieldReader$check(Procedure thisProc, CallContext ctx) {
    Object field = ctx.getNextArg();
    Object reader = ctx.getNextArg();
    Object default_promise = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return fieldReader(field, reader, default_promise);
  }

  public static Object fieldWritter$check(Procedure thisProc, CallContext ctx) {
    Object field = ctx.getNextArg();
    Object getter = ctx.getNextArg();
    Object writter = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return fieldWritter(field, getter, writter);
  }

  public static Object mappingError$check(Procedure thisProc, CallContext ctx) {
    Object message = ctx.getNextArg();
    Object input = ctx.getNextArg();
    Object cause = ctx.getNextArg();

    if (ctx.checkDone() != 0)
      return ctx;
    else return mappingError(message, input, cause);
  }

  public static Object isMappingError$check(Procedure thisProc, CallContext ctx) {
    Object obj = ctx.getNextArg();

    // The primitive result is boxed into the shared Boolean constants, because the call protocol
    // returns an Object.
    if (ctx.checkDone() != 0)
      return ctx;
    else return isMappingError(obj) ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Called once per field during static initialization. It returns the cached handle for the cell,
   * or throws the LinkageError recorded for it.
   */
  private static MethodHandle createHandle(int cell, String name) {
    // A non-null cell means an earlier call already linked or failed this index, so no second
    // lookup is made.
    Linkage linked = Linkage.cells.get(cell);
    if (linked == null) {
      try {
        // The lookup runs with this class's own Lookup, so findStatic can reach the public static
        // $check methods of json_mapper. For example, cell 3 with "listWritter$check" stores that
        // method's handle.
        linked = Linkage.keep(cell, MethodHandles.lookup().findStatic(json_mapper.class, name, createType()), null);
      } catch (ReflectiveOperationException ex) {
        // Reflective failures are checked exceptions, so they are turned into a LinkageError that
        // get() can later throw unchecked.
        linked = Linkage.keep(cell, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(cell, null, ex);
      }
    }
    // get() throws any stored error instead of returning, so a cell that failed to link fails
    // again on every later request.
    return (MethodHandle) linked.get();
  }
  /**
   * Both parameter types and the Object return type must match the $check signatures exactly, or
   * findStatic raises NoSuchMethodException.
   */
  private static MethodType createType() { return MethodType.methodType(Object.class, new Class<?>[]{Procedure.class, CallContext.class}); }

  // Caches the linked method handles, or the linkage errors they failed with.
  private static final class Linkage {
    /**
     * The array holds exactly ten cells, one for each CompiledProc field. An index of 10 or more
     * would throw IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
    /**
     * Holds the handle when linking succeeded, or null when error is set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    /**
     * compareAndSet lets only the first Linkage stored in a cell stay there. A thread that loses
     * the race reads back the winner, so every caller of a cell sees the same handle or error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
    Object get() { if (error != null) throw error;
    return value; }
    /**
     * When the reflective exception already wraps a LinkageError, that error is returned
     * unchanged. Otherwise IncompatibleClassChangeError is the default, and the checks below
     * replace it with the specific error type.
     */
    static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause(); LinkageError ex = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) ex = new IllegalAccessError(thrown.getMessage());
    // Each check tests a different exception class, so at most one of these replacements applies.
    if (thrown instanceof NoSuchMethodException) ex = new NoSuchMethodError(thrown.getMessage());
    if (thrown instanceof NoSuchFieldException) ex = new NoSuchFieldError(thrown.getMessage());
    // The cause is the wrapped exception when there is one, otherwise the reflective exception
    // itself. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
    // cause is that exception.
    ex.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return ex; }
  }
}
