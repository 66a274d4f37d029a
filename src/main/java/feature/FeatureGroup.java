/*
 * Plain data holder with public fields; the two FeatureItem lists start empty instead of null, so
 * callers can add to them directly.
 */
package feature;

import com.jalriro.base.core.dto.FeatureItem;

import java.util.LinkedList;
import java.util.List;

public class FeatureGroup {
    public String name;
    public String icon;
    public String url;
    public String description;
    public String tag;
    public List<FeatureItem> items = new LinkedList<>();
    public String displayName;
    public String policyUrl;
    public String homeUrl;
    public List<FeatureItem> features = new LinkedList<>();
}
