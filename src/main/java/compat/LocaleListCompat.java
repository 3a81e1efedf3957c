/*
 * Gives one locale-list type across Android versions: on API 24 and above it wraps a platform
 * LocaleList, and below that it uses an ArrayLocaleList. Every query method forwards to that
 * backend. forLanguageTags splits a comma-separated list and builds the result through forLocales,
 * while forLanguageTagCompat is a separate parser for a single tag.
 */
package compat;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    /**
     * Empty list, returned by getEmptyLocaleList() and by forLanguageTags for null or empty input.
     */
    public static final LocaleListCompat sEmptyLocaleList = forLocales();
    public final LocaleListBackend mImpl;

    public LocaleListCompat(LocaleListBackend list) {
        this.mImpl = list;
    }

    public static LocaleListCompat forLocales(Locale... locales) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? wrap(Api24Impl.createLocaleList(locales)) : new LocaleListCompat(new ArrayLocaleList(locales));
    }

    public static Locale forLanguageTagCompat(String localeTag) {
        // A hyphen is checked before an underscore, and at most three parts become language,
        // country and variant; for example, "en-US" gives Locale("en","US"), and later parts are
        // ignored. Splitting with limit -1 keeps trailing empty parts, so "en-" gives
        // Locale("en",""), and a tag with neither separator becomes a language-only locale.
        if (localeTag.contains("-")) {
            String[] subTags = localeTag.split("-", -1);
            if (subTags.length > 2) {
                return new Locale(subTags[0], subTags[1], subTags[2]);
            }
            if (subTags.length > 1) {
                return new Locale(subTags[0], subTags[1]);
            }
            if (subTags.length == 1) {
                return new Locale(subTags[0]);
            }
        } else if (!localeTag.contains("_")) {
            return new Locale(localeTag);
        } else {
            String[] subTags = localeTag.split("_", -1);
            if (subTags.length > 2) {
                return new Locale(subTags[0], subTags[1], subTags[2]);
            }
            if (subTags.length > 1) {
                return new Locale(subTags[0], subTags[1]);
            }
            if (subTags.length == 1) {
                return new Locale(subTags[0]);
            }
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + localeTag + "]");
    }

    public static LocaleListCompat forLanguageTags(String tagList) {
        // Null or empty input returns the shared empty instance instead of building a new list.
        if (tagList == null || tagList.isEmpty()) {
            return getEmptyLocaleList();
        }
        // Tags are not trimmed, and limit -1 keeps empty ones, so each comma adds one entry:
        // "en,,fr" gives three.
        String[] tags = tagList.split(",", -1);
        Locale[] localeList = new Locale[tags.length];
        for (int i = 0; i < localeList.length; i++) {
            // Each tag is parsed as a BCP 47 language tag by Locale.forLanguageTag, not by
            // forLanguageTagCompat(String).
            localeList[i] = Api21Impl.forLanguageTag(tags[i]);
        }
        return forLocales(localeList);
    }

    public static LocaleListCompat getEmptyLocaleList() {
        return sEmptyLocaleList;
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new LocaleListWrapper(locales));
    }

    public abstract static class Api24Impl {
        public static LocaleList createLocaleList(Locale... list) {
            return new LocaleList(list);
        }
    }

    public abstract static class Api21Impl {
        public static final Locale[] PSEUDO_LOCALE = {new Locale("en", "XA"), new Locale("ar", "XB")};

        public static Locale forLanguageTag(String tag) {
            return Locale.forLanguageTag(tag);
        }
    }

    public Locale get(int index) {
        return this.mImpl.get(index);
    }

    @Override
    public boolean equals(Object other) {
        // Two lists are equal only when both are LocaleListCompat and their backends' equals says
        // so.
        return other instanceof LocaleListCompat && this.mImpl.equals(((LocaleListCompat) other).mImpl);
    }

    public boolean isEmpty() {
        return this.mImpl.isEmpty();
    }

    public int size() {
        return this.mImpl.size();
    }

    public String toLanguageTags() {
        return this.mImpl.toLanguageTags();
    }

    @Override
    public int hashCode() {
        return this.mImpl.hashCode();
    }

    @Override
    public String toString() {
        return this.mImpl.toString();
    }
}
