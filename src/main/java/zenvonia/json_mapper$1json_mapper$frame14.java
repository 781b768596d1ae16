/*
 * Reads one named field out of an association list: when the field's key is present, the value
 * goes through the procedure in reader, and otherwise the default in default_promise is forced.
 * readField finds the entry and calls reader under a handler from a fresh
 * json_mapper$1json_mapper$frame14$1json_mapper$frame15 frame, which reaches field through
 * staticLink and the entry through its own field. default_promise, reader and field are not
 * assigned in this class and must be set before lambda$Fn33 is called.
 */
package zenvonia;

import gnu.expr.CompiledProc;
import gnu.expr.KawaConvert;
import gnu.expr.ModuleBody;
import gnu.lists.Pair;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Promise;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.HandlerLink;
import kawa.lib.lists;
import kawa.lib.misc;
import kawa.standard.Scheme;

@SuppressWarnings("deprecation")
public class json_mapper$1json_mapper$frame14 extends ModuleBody {

	Object default_promise;
	Object reader;
	Object field;
	final CompiledProc lambda$Fn33 = CompiledProc.makeResultToObject(this, handle(), null, 4097);

	Object readField(Object json) {
		try {
			// A fresh frame per call keeps the entry from one read apart from the next.
			json_mapper$1json_mapper$frame14$1json_mapper$frame15 frame = new json_mapper$1json_mapper$frame14$1json_mapper$frame15();
			frame.staticLink = this;
			// assoc returns the first pair whose key matches field, so with duplicate keys only
			// the first counts. It returns #f when none matches.
			frame.entry = lists.assoc(field, json);
			Object res;
			// Read the field's value if present, otherwise force the default.
			if (KawaConvert.isTrue(frame.entry)) {
				// The handler covers only the reader call, and forcing the default runs without
				// it, so a failing default is not rewrapped with the field's name.
				HandlerLink link = HandlerLink.push(frame.handleReadErrorProc);
				try {
					// For example, field name over ((name . "x") (age . 3)) applies reader to "x",
					// while ((age . 3)) takes the default branch.
					res = Scheme.applyToArgs.apply2(reader, lists.cdr((Pair) Promise.force(frame.entry, Pair.class)));
					link.pop();
				} catch (Throwable e) {
					throw link.handle(e);
				}
			} else
				res = misc.force(default_promise);
			return res;
		} catch (Throwable undeclared$) {
			throw rethrow(undeclared$);
		}
	}

	/**
	 * Returns the context instead of a result when checkDone reports nonzero.
	 */
	public static Object readFieldCheck(Procedure procedure, CallContext context) {
		Object arg0 = context.getNextArg();
		if (context.checkDone() != 0)
			return context;
		return ((json_mapper$1json_mapper$frame14) ((CompiledProc) procedure).getModule()).readField(arg0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T) ex;
	}

	/**
	 * Caches the handle to readFieldCheck in slot 0; the first stored outcome wins, and a stored
	 * error is rethrown each time.
	 */
	private static MethodHandle handle() {
		Linkage link = Linkage.cells.get(0);
		if (link == null)
			try {
				link = Linkage.keep(0, MethodHandles.lookup().findStatic(json_mapper$1json_mapper$frame14.class,
						"readFieldCheck", type()), null);
			} catch (ReflectiveOperationException c) {
				link = Linkage.keep(0, null, Linkage.failure(c));
			} catch (LinkageError c) {
				link = Linkage.keep(0, null, c);
			}
		return (MethodHandle) link.get();
	}

	/**
	 * Must match readFieldCheck's signature, (Procedure, CallContext) returning Object, or
	 * findStatic fails.
	 */
	private static MethodType type() {
		Class[] pt = new Class[2];
		pt[0] = Procedure.class;
		pt[1] = CallContext.class;
		return MethodType.methodType(Object.class, pt);
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(1);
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
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle h, Object... info) {
			try {
				Object value = h.invokeWithArguments(info);
				if (!(value instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) value).getTarget().type().equals(info[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error c) {
				throw c;
			} catch (Throwable c) {
				throw new BootstrapMethodError(c);
			}
		}

		static Object constant(MethodHandle h, Object... info) {
			try {
				if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class) info[2]).invoke(h.invokeWithArguments(info));
			} catch (Error c) {
				throw c;
			} catch (Throwable c) {
				throw new BootstrapMethodError(c);
			}
		}

		static LinkageError failure(ReflectiveOperationException c) {
			if (c.getCause() instanceof LinkageError)
				return (LinkageError) c.getCause();
			LinkageError e = new IncompatibleClassChangeError(c.getMessage());
			if (c instanceof IllegalAccessException)
				e = new IllegalAccessError(c.getMessage());
			if (c instanceof NoSuchMethodException)
				e = new NoSuchMethodError(c.getMessage());
			if (c instanceof NoSuchFieldException)
				e = new NoSuchFieldError(c.getMessage());
			e.initCause(c.getCause() == null ? c : c.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable c) throws T {
			throw (T) c;
		}
	}
}
