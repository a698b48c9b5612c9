package seven.syria.music.sh;

final class EqualsUtil
{
    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
