package compat;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    /**
     * Empty list, returned by e() and by forLanguageTags for null or empty input.
     */
    public static final LocaleListCompat b = forLocales();
    public final LocaleListBackend a;

    public LocaleListCompat(LocaleListBackend list) {
        this.a = list;
    }

    public static LocaleListCompat forLocales(Locale... locales) {
        // API 24 and up wrap the platform LocaleList; older releases fall back to ArrayLocaleList.
        return Build.VERSION.SDK_INT >= 24 ? wrap(b_3.a(locales)) : new LocaleListCompat(new ArrayLocaleList(locales));
    }

    /**
     * Splits on '-' if present, else on '_', into language, country and variant; e.g. "en-US"
     * gives language en and country US. Parts after the third are ignored, so "a_b_c_d" keeps a,
     * b, c.
     */
    public static Locale b(String localeTag) {
        if (localeTag.contains("-")) {
            String[] subTags2 = localeTag.split("-", -1);
            if (subTags2.length > 2) {
                return new Locale(subTags2[0], subTags2[1], subTags2[2]);
            }
            if (subTags2.length > 1) {
                return new Locale(subTags2[0], subTags2[1]);
            }
            if (subTags2.length == 1) {
                return new Locale(subTags2[0]);
            }
        } else if (!localeTag.contains("_")) {
            return new Locale(localeTag);
        } else {
            String[] subTags3 = localeTag.split("_", -1);
            if (subTags3.length > 2) {
                return new Locale(subTags3[0], subTags3[1], subTags3[2]);
            }
            if (subTags3.length > 1) {
                return new Locale(subTags3[0], subTags3[1]);
            }
            if (subTags3.length == 1) {
                return new Locale(subTags3[0]);
            }
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + localeTag + "]");
    }

    public static LocaleListCompat forLanguageTags(String tagList) {
        if (tagList == null || tagList.isEmpty()) {
            return e();
        }
        // Limit -1 keeps empty entries, so "en,,fr" yields three tags, one of them empty.
        String[] tags = tagList.split(",", -1);
        Locale[] localeList = new Locale[tags.length];
        for (int i = 0; i < localeList.length; i++) {
            // Each tag is parsed as a BCP 47 language tag by Locale.forLanguageTag, not by
            // b(String).
            localeList[i] = a_2.a(tags[i]);
        }
        return forLocales(localeList);
    }

    public static LocaleListCompat e() {
        return b;
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new LocaleListWrapper(locales));
    }

    public abstract static class b_3 {
        public static LocaleList a(Locale... list) {
            return new LocaleList(list);
        }
    }

    public abstract static class a_2 {
        public static final Locale[] a = {new Locale("en", "XA"), new Locale("ar", "XB")};

        public static Locale a(String tag) {
            return Locale.forLanguageTag(tag);
        }
    }

    public Locale get(int index) {
        return this.a.get(index);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing go through the backend, so two lists compare by their backend's
        // rules.
        return other instanceof LocaleListCompat && this.a.equals(((LocaleListCompat) other).a);
    }

    public boolean isEmpty() {
        return this.a.isEmpty();
    }

    public int size() {
        return this.a.size();
    }

    public String toLanguageTags() {
        return this.a.toLanguageTags();
    }

    @Override
    public int hashCode() {
        return this.a.hashCode();
    }

    @Override
    public String toString() {
        return this.a.toString();
    }
}
