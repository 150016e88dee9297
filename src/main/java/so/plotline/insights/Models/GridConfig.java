package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Layout of GRID and HORIZONTALSCROLL nodes; spacings are in dp.
 */
public class GridConfig {
    public int columns;
    public float columnSpacing;
    public float rowSpacing;

    public GridConfig(JSONObject json) {
        // A missing "columns" gives 0; missing spacings default to 0 dp.
        columns = json.optInt("columns");
        columnSpacing = (float) json.optDouble("columnSpacing", 0);
        rowSpacing = (float) json.optDouble("rowSpacing", 0);
    }
}
