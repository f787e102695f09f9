/*
 * Builds a WorkPlan from a JSON object. Each field is copied only when its key is present, so
 * absent keys leave the WorkPlan defaults in place. The integer "repeatDays" is unpacked bit by
 * bit into the boolean repeatDays array.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.WorkPlan;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkPlanParser extends AbstractParser<WorkPlan> {

    @Override
    public WorkPlan parse(JSONObject jsonObject) throws JSONException {
        WorkPlan workPlan = new WorkPlan();
        // Each has() guard keeps a missing key from throwing. getInt still throws JSONException
        // when a present value cannot be read as an int.
        if (jsonObject.has("onoff")) {
            workPlan.onoff = jsonObject.getInt("onoff");
        }

        if (jsonObject.has("id")) {
            workPlan.id = jsonObject.getInt("id");
        }

        if (jsonObject.has("startHour")) {
            workPlan.startHour = jsonObject.getInt("startHour");
        }

        if (jsonObject.has("startMin")) {
            workPlan.startMin = jsonObject.getInt("startMin");
        }

        if (jsonObject.has("endHour")) {
            workPlan.endHour = jsonObject.getInt("endHour");
        }

        if (jsonObject.has("endMin")) {
            workPlan.endMin = jsonObject.getInt("endMin");
        }

        if (jsonObject.has("repeatDays")) {
            int repeatDays = jsonObject.getInt("repeatDays");
            // Bit i fills slot length-1-i, so the lowest bit lands in the last slot. For example,
            // with seven slots, 5 (binary 101) sets slots 6 and 4 to true and every other slot to
            // false.
            for (int i = 0; i< workPlan.repeatDays.length; ++i) {
                workPlan.repeatDays[workPlan.repeatDays.length-1-i] = ((repeatDays>>i) & 0x1) > 0;
            }
        }
        return workPlan;
    }

}
