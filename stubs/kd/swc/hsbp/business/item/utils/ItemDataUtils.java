// Stand-in for the host platform's class of this name: item data helpers; the scale of a data precision.
package kd.swc.hsbp.business.item.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ItemDataUtils {
    /** The decimals of a data precision (hsbs_dataprecision.scale); 0 when it is not found. */
    public static int getScal(Long dataPrecisionId) {
        DynamicObject precision = dataPrecisionId == null ? null : Store.get("hsbs_dataprecision", dataPrecisionId);
        return precision == null ? 0 : precision.getInt("scale");
    }

    /** The rounding of a data round rule (hsbs_dataround.roundtype: 1 half up, 2 up, 3 down); half up when not found. */
    public static java.math.RoundingMode getRoundingMode(long dataRoundId) {
        DynamicObject round = Store.get("hsbs_dataround", dataRoundId);
        String type = round == null ? "1" : round.getString("roundtype");
        return "2".equals(type) ? java.math.RoundingMode.UP : "3".equals(type) ? java.math.RoundingMode.DOWN : java.math.RoundingMode.HALF_UP;
    }
}
