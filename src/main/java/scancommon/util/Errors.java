/*
 * Rethrow.get calls a supplier and, on any exception, throws that same object through sneaky.
 * Because sneaky's generic cast is erased, the compiler sees only an unchecked throw.
 */
package scancommon.util;

/**
 * Runs code that throws checked exceptions where none may be declared; the exception comes out
 * as it is, undeclared.
 */
public final class Errors {

    private static final Rethrow RETHROW = new Rethrow();

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public static final class Rethrow {

        private Rethrow() {
        }

        public <T> T get(ThrowingSupplier<T> supplier) {
            try {
                return supplier.get();
            } catch (Exception ex) {
                // sneaky throws by itself; this throw only tells the compiler that the method does
                // not return normally here.
                throw Errors.<RuntimeException>sneaky(ex);
            }
        }
    }

    private Errors() {
    }

    public static Rethrow rethrow() {
        return RETHROW;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E sneaky(Exception ex) throws E {
        throw (E) ex;
    }
}
