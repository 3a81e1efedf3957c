/*
 * Adapts a platform LocaleList to LocaleListBackend by forwarding each query to it.
 */
package compat;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListWrapper implements LocaleListBackend {
    public final LocaleList list;

    @Override
    public String toLanguageTags() {
        return this.list.toLanguageTags();
    }

    @Override
    public Object unwrap() {
        return this.list;
    }

    /**
     * Takes an Object but casts it at once, so anything other than a LocaleList throws
     * ClassCastException here.
     */
    public LocaleListWrapper(Object list) {
        this.list = (LocaleList) list;
    }

    @Override
    public boolean equals(Object other) {
        // other must be a LocaleListBackend; the result compares this list with whatever other
        // unwraps to.
        return this.list.equals(((LocaleListBackend) other).unwrap());
    }

    @Override
    public Locale get(int index) {
        return this.list.get(index);
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public String toString() {
        return this.list.toString();
    }
}
