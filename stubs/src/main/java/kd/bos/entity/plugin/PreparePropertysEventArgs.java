// Stand-in for the platform's kd.bos.entity.plugin.PreparePropertysEventArgs: the fields an operation loads. The
// stand-in always hands over whole bills, so the list is only collected.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
