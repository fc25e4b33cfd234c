/*
 * Abstract base holding two ints fixed at construction, with each subclass supplying the work a
 * performs on a given SupportSQLiteDatabase.
 */
package Z;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class a_2 {
    public final int a;
    public final int b;

    public a_2(int typeId, int flags) {
        this.a = typeId;
        this.b = flags;
    }

    public abstract void a(SupportSQLiteDatabase target);
}
