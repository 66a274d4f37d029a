/*
 * Decides whether a URL should be blocked by checking it against ad-block rules held in one shared
 * DFA word tree. Rules and URLs go through the same character substitution, so both are compared
 * in the same form.
 */
package browser;

import android.content.Context;
import android.util.Log;

import cn.hutool.dfa.WordTree;

import org.apache.commons.lang3.StringUtils;

public final class AdBlockFilter {
    private static final WordTree wordTree = new WordTree();

    public static synchronized boolean isBlocked(String url) {
        return StringUtils.isNotEmpty(wordTree.match(encodeSpecialChars(url)));
    }

    public static synchronized void loadRules(Context context) {
        // Both methods hold the class lock, so isBlocked never sees a partly rebuilt tree; blank
        // and #-prefixed lines are skipped.
        wordTree.clear();
        String rule = ScriptManager.getAdBlockRule(context);
        String[] rules = rule.split("\n");
        for (String line : rules) {
            if (StringUtils.isNotEmpty(line) && !line.startsWith("#")) {
                wordTree.addWord(encodeSpecialChars(line));
            }
        }
        Log.d(AdBlockFilter.class.getSimpleName(), "ADBlock规则数量: " + wordTree.size());
    }

    private static String encodeSpecialChars(String text) {
        return text
            .replace(".", "点")
            .replace(":", "冒")
            .replace("/", "斜")
            .replace("?", "问")
            .replace("-", "横")
            .replace("_", "下");
    }
}
