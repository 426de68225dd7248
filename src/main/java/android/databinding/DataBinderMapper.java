package android.databinding;

import com.raltemex.sholawathabibsyechoffline.R;
import com.raltemex.sholawathabibsyechoffline.databinding.ItemBinding;

/**
 * Maps layouts to their bindings for DataBindingUtil and ViewDataBinding, written as the data
 * binding compiler generates it for this app's one binding layout, item.xml.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 21;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        switch (layoutId) {
            case R.layout.item:
                return ItemBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        // No layout here has merge roots, which are bound from several views.
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/item_0".equals(tag)) {
            return R.layout.item;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // "_all" is the only binding resource id; the layout declares no variables.
        return id == 0 ? "_all" : null;
    }
}
