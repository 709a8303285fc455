// Stand-in for net.sqlcipher.Cursor of SQLCipher for Android (native library, not loadable here).
package net.sqlcipher;

/**
 * The cursor type returned by the SQLCipher stand-in's queries; it adds nothing to
 * {@link android.database.Cursor}.
 */
public interface Cursor extends android.database.Cursor {
}
