package binding;

import com.alibaba.fastjson2.JSONObject;

/**
 * A view that shows a value of a JSON object, picked by its ViewConfig.
 */
public interface ViewItem {

    /**
     * data may be null; it is the whole bound object.
     */
    void bindData(JSONObject data);

    ViewConfig getConfig();
}
