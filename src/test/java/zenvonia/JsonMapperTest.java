/*
 * Tests a Scheme JSON-mapping library by running Scheme source through Kawa and comparing what
 * `write` prints for the result. Every test goes through run, which imports the library, defines
 * num (multiplies a number by ten, otherwise raises a mapping-error with no cause) and writes the
 * expression's value. failure wraps an expression in a guard that turns a mapping error into a
 * list of message, input and cause message. In these tests JSON arrays are vectors and JSON
 * objects are alists.
 */
package zenvonia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kawa.standard.Scheme;
import org.junit.jupiter.api.Test;

class JsonMapperTest {

  // Evaluates expr as a program that imports the library, and returns its value as `write` prints it.
  static String run(String expr) throws Throwable {
    // num's times-ten result lets each test tell mapped values from raw ones, and writing with
    // `write` is why strings come back quoted in the failure tests.
    return Scheme.getInstance().eval("(import (zenvonia json_mapper))"
        + "(define (num x) (if (number? x) (* x 10) (raise (mapping-error \"not a number\" x #f))))"
        + "(let ((out (open-output-string))) (write " + expr + " out) (get-output-string out))").toString();
  }

  // The message, input and cause's message of the mapping error that expr raises.
  static String failure(String expr) throws Throwable {
    // The `and` yields #f when the error has no cause instead of reading a field of #f.
    return run("(guard (e ((mapping-error? e) (list (field e 'message) (field e 'input)"
        + " (and (field e 'cause) (field (field e 'cause) 'message))))) " + expr + ")");
  }

  @Test
  void vectorReaderReadsEachElement() throws Throwable {
    assertEquals("#(10 20)", run("((vector-reader num) #(1 2))"));
  }

  @Test
  void vectorWritterWritesEachElement() throws Throwable {
    assertEquals("#(10 20)", run("((vector-writter num) #(1 2))"));
  }

  @Test
  void listReaderReadsArrayIntoList() throws Throwable {
    assertEquals("(10 20)", run("((list-reader num) #(1 2))"));
  }

  @Test
  void listWritterWritesEachEntry() throws Throwable {
    assertEquals("#(10 20)", run("((list-writter num) '(1 2))"));
  }

  @Test
  void alistReaderReadsEachValue() throws Throwable {
    assertEquals("((a . 10) (b . 20))", run("((alist-reader num) '((a . 1) (b . 2)))"));
  }

  @Test
  void alistWritterWritesEachValue() throws Throwable {
    assertEquals("((a . 10) (b . 20))", run("((alist-writter num) '((a . 1) (b . 2)))"));
  }

  @Test
  void fieldReaderReadsTheFieldsValue() throws Throwable {
    // The default promise is never needed here because key b is present, so num maps its value 2
    // to 20.
    assertEquals("20", run("((field-reader 'b num (delay 0)) '((a . 1) (b . 2)))"));
  }

  @Test
  void fieldWritterPairsFieldWithWrittenValue() throws Throwable {
    // cadr picks 2 out of (1 2); num turns it into 20, which is paired with the field name b.
    assertEquals("(b . 20)", run("((field-writter 'b cadr num) '(1 2))"));
  }

  @Test
  void mappingErrorIsRecognisedAndOtherValuesAreNot() throws Throwable {
    // mapping-error takes a message, an input and a cause; the predicate rejects a symbol and #f.
    assertEquals("(#t #f #f)", run("(list (mapping-error? (mapping-error \"m\" 1 #f)) (mapping-error? 'm) (mapping-error? #f))"));
  }

  @Test
  void inputOfTheWrongShapeGivesMappingErrorHoldingIt() throws Throwable {
    // A list given to a reader, or a vector given to a list or alist mapper, is the wrong shape;
    // the error carries that input as given and #f as cause, since no element was mapped.
    assertEquals("(\"vector-reader: input is not a JSON array\" (1) #f)", failure("((vector-reader num) '(1))"));
    assertEquals("(\"vector-writter: input is not a vector\" (1) #f)", failure("((vector-writter num) '(1))"));
    assertEquals("(\"list-reader: input is not a JSON array\" (1) #f)", failure("((list-reader num) '(1))"));
    assertEquals("(\"list-writter: input is not a list\" #(1) #f)", failure("((list-writter num) #(1))"));
    assertEquals("(\"alist-reader: input is not a JSON object\" #(1) #f)", failure("((alist-reader num) #(1))"));
    assertEquals("(\"alist-writter: input is not an alist\" #(1) #f)", failure("((alist-writter num) #(1))"));
  }

  @Test
  void elementErrorIsRewrappedWithIndexKeyOrFieldAndKeptAsCause() throws Throwable {
    // The index is zero-based, so x sits at index 1. Vector and array mappers report the whole
    // input, list-writter the remaining tail (x), and the alist and field mappers only the failing
    // value.
    assertEquals("(\"vector-reader: failed to read element at index 1\" #(1 x) \"not a number\")",
        failure("((vector-reader num) #(1 x))"));
    assertEquals("(\"vector-writter: failed to write element at index 1\" #(1 x) \"not a number\")",
        failure("((vector-writter num) #(1 x))"));
    assertEquals("(\"list-reader: failed to read element at index 1\" #(1 x) \"not a number\")",
        failure("((list-reader num) #(1 x))"));
    assertEquals("(\"list-writter: failed to write entry at index 1\" (x) \"not a number\")",
        failure("((list-writter num) '(1 x))"));
    assertEquals("(\"alist-reader: failed to read the value of key b\" x \"not a number\")",
        failure("((alist-reader num) '((a . 1) (b . x)))"));
    assertEquals("(\"alist-writter: failed to write the value of key b\" x \"not a number\")",
        failure("((alist-writter num) '((a . 1) (b . x)))"));
    assertEquals("(\"field-reader: failed to read field 'b'\" x \"not a number\")",
        failure("((field-reader 'b num (delay 0)) '((b . x)))"));
    assertEquals("(\"field-writter: failed to write field 'b'\" x \"not a number\")",
        failure("((field-writter 'b car num) '(x))"));
  }

  @Test
  void errorThatIsNoMappingErrorReachesTheCallerUnchanged() throws Throwable {
    // A raised symbol is no mapping-error, so the guard's symbol? clause must receive it
    // untouched. R is replaced in the text of each case, and the case string doubles as the
    // assertion message.
    String raises = "(lambda (x) (raise 'boom))";
    for (String mapper : new String[]{"((vector-reader R) #(1))", "((vector-writter R) #(1))", "((list-reader R) #(1))",
        "((list-writter R) '(1))", "((alist-reader R) '((a . 1)))", "((alist-writter R) '((a . 1)))",
        "((field-reader 'a R (delay 0)) '((a . 1)))", "((field-writter 'a car R) '(1))"}) {
      assertEquals("boom", run("(guard (e ((symbol? e) e)) " + mapper.replace("R", raises) + ")"), mapper);
    }
  }

  @Test
  void fieldReaderForcesDefaultOnlyWhenFieldIsMissing() throws Throwable {
    // The first call finds a, so the default stays unforced; the call on the empty alist forces it
    // once, giving (10 1).
    assertEquals("(10 1)", run("(let* ((forced 0) (read-a (field-reader 'a num (delay (begin (set! forced (+ forced 1)) 0)))))"
        + " (list (read-a '((a . 1))) (begin (read-a '()) forced)))"));
  }
}
