/*
 * Holds a fixed list of language names and their codes, built once when the class loads, and
 * resolves a locale-style code to an entry. List order matters: lookups return the first match,
 * and the names list follows the same order.
 */
package com.jalriro.common.util;

import java.util.LinkedList;
import java.util.List;

public class LanguageUtil {

    /**
     * Returned as-is by getLanguages, so a caller that modifies it changes what findLanguage
     * searches.
     */
    private static List<Language> languages;
    static {
        languages = new LinkedList<>();
        languages.add(new Language("Arabic", "ar"));
        languages.add(new Language("Chinese", "zh"));
        languages.add(new Language("Danish", "da"));
        languages.add(new Language("English", "en"));
        // Has its own entry so that "en-PH" is found by the exact pass before the containment pass
        // could return English.
        languages.add(new Language("Filipino", "en-PH"));
        languages.add(new Language("Finnish", "fi"));
        languages.add(new Language("French", "fr"));
        languages.add(new Language("German", "de"));
        languages.add(new Language("Greek", "el"));
        languages.add(new Language("Hindi", "hi"));
        languages.add(new Language("Indonesian", "id"));
        languages.add(new Language("Irish", "ga"));
        languages.add(new Language("Italian", "it"));
        languages.add(new Language("Japanese", "ja"));
        languages.add(new Language("Korean", "ko"));
        languages.add(new Language("Latin", "la"));
        languages.add(new Language("Malay", "ms"));
        languages.add(new Language("Norwegian", "nb"));
        languages.add(new Language("Polish", "pl"));
        languages.add(new Language("Portuguese", "pt"));
        languages.add(new Language("Romanian", "ro"));
        languages.add(new Language("Russian", "ru"));
        languages.add(new Language("Serbian", "sr"));
        languages.add(new Language("Slovak", "sk"));
        languages.add(new Language("Spanish", "es"));
        languages.add(new Language("Swedish", "sv"));
        languages.add(new Language("Thai", "th"));
        languages.add(new Language("Turkish", "tr"));
        languages.add(new Language("Ukrainian", "uk"));
        languages.add(new Language("Vietnamese", "vi"));
    }
    public static class Language {
        public String name;
        public String code;
        public Language(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    /**
     * An exact match wins first; otherwise the first entry whose code is a substring of the input
     * is returned, e.g. "zh-CN" gives Chinese and "en-US" gives English. The containment test is
     * not anchored, so "fil" resolves to Finnish via "fi". code must not be null, since the second
     * loop calls contains on it; no match returns null.
     */
    public static Language findLanguage(String code) {
        for (Language language: languages) {
            if (language.code.equals(code)) {
                return language;
            }
        }
        // 有些语言代码可能是这样子的zh-CN
        for (Language language: languages) {
            if (code.contains(language.code)) {
                return language;
            }
        }
        return null;
    }

    public static List<Language> getLanguages() {
        return languages;
    }

    /**
     * Builds a fresh list on each call, with names in table order.
     */
    public static List<String> getLanguageNames() {
        List<String> names = new LinkedList<>();
        languages.forEach(language -> {
            names.add(language.name);
        });
        return names;
    }
}
