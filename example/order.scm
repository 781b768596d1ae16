;; Reads a JSON-shaped order into records, writes it back, and shows the
;; mapping error that a bad order gives.
(import (scheme base) (scheme write) (zenvonia json_mapper))

(define-record-type <item> (make-item name quantity) item?
  (name item-name) (quantity item-quantity))
(define-record-type <order> (make-order id customer items) order?
  (id order-id) (customer order-customer) (items order-items))

(define (as-number x)
  (if (number? x) x (raise (mapping-error "not a number" x #f))))
(define (as-string x)
  (if (string? x) x (raise (mapping-error "not a string" x #f))))
(define (missing name) (delay (raise (mapping-error "missing field" name #f))))

(define (read-item json)
  (make-item ((field-reader 'name as-string (missing 'name)) json)
             ((field-reader 'quantity as-number (delay 1)) json)))
(define (read-order json)
  (make-order ((field-reader 'id as-number (missing 'id)) json)
              ((field-reader 'customer as-string (delay "unknown")) json)
              ((field-reader 'items (list-reader read-item) (delay '())) json)))

(define (write-item item)
  (list ((field-writter 'name item-name as-string) item)
        ((field-writter 'quantity item-quantity as-number) item)))
(define (write-order order)
  (list ((field-writter 'id order-id as-number) order)
        ((field-writter 'customer order-customer as-string) order)
        ((field-writter 'items order-items (list-writter write-item)) order)))

(define good '((id . 7) (customer . "Ada")
               (items . #(((name . "pen") (quantity . 2)) ((name . "ink"))))))
(define bad '((id . 8) (items . #(((name . "pen")) ((name . "ink") (quantity . "two"))))))

(define ada (read-order good))
(display "customer: ") (display (order-customer ada)) (newline)
(display "quantities: ") (write (map item-quantity (order-items ada))) (newline)
(display "written: ") (write (write-order ada)) (newline)

(guard (e ((mapping-error? e)
           (let show ((e e))
             (when e
               (display "error: ") (display (field e 'message)) (newline)
               (show (field e 'cause))))))
  (read-order bad))
