package ir.ixrovel.cartable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CartableItem {
    /**
     * Describes one workflow step: the workflow code to trigger, the button label, and whether it
     * is the initial submit.
     */
    public static final class Action {
        public final String workflow;
        public final String label;
        /**
         * True only for the submit action returned from the draft/returned branch of actionFor;
         * every approval action sets it to false.
         */
        public final boolean send;

        private Action(String workflow, String label, boolean send) {
            this.workflow = workflow;
            this.label = label;
            this.send = send;
        }
    }

    /**
     * Filled once in the static block and only read through get, so the insertion order kept by
     * LinkedHashMap has no effect here.
     */
    private static final Map<String, String> STATUS_LABELS = new LinkedHashMap<String, String>();
    private static final Map<String, String> STAGE_LABELS = new LinkedHashMap<String, String>();

    public String id;
    public String svNumber;
    public String title;
    public String status;
    public String stage;
    public String periodNo;
    public String fromDate;
    public String toDate;
    public String jalaliDate;
    public String docDate;
    public String description;
    public String actionReason;
    public String netAmount;
    public String grossAmount;
    public String projectName;
    public String projectCode;
    public String assigneeId;
    public String assigneeName;
    public String creatorName;
    public String createdAt;
    public String updatedAt;
    public JSONArray items;
    /**
     * Keeps the unmodified source row for fields not copied into the typed members.
     */
    public JSONObject raw;

    static {
        STATUS_LABELS.put("draft", "پیش‌نویس");
        STATUS_LABELS.put("in_review", "در حال بررسی");
        STATUS_LABELS.put("returned", "برگشت برای اصلاح");
        STATUS_LABELS.put("rejected", "ردشده");
        STATUS_LABELS.put("approved", "تأییدشده");
        STAGE_LABELS.put("initial", "دفتر فنی پروژه");
        STAGE_LABELS.put("site_review", "سرپرست کارگاه پروژه");
        STAGE_LABELS.put("accounting_review", "حسابداری پروژه");
        STAGE_LABELS.put("manager_review", "مدیر پروژه");
        STAGE_LABELS.put("project_review", "بررسی پروژه");
        STAGE_LABELS.put("technical_review", "دفتر فنی تهران");
        STAGE_LABELS.put("management_review", "معاونت");
        STAGE_LABELS.put("financial_review", "مالی");
        STAGE_LABELS.put("completed", "تکمیل‌شده");
    }

    public static CartableItem fromJson(JSONObject row) {
        CartableItem item = new CartableItem();
        item.raw = row;
        item.id = value(row, "id");
        item.svNumber = value(row, "sv_number");
        item.title = first(row.opt("title"), item.svNumber.isEmpty() ? "صورت‌وضعیت" : "صورت‌وضعیت " + item.svNumber);
        item.status = value(row, "status");
        item.stage = value(row, "stage");
        item.periodNo = value(row, "period_no");
        item.fromDate = value(row, "from_date");
        item.toDate = value(row, "to_date");
        item.jalaliDate = value(row, "jalali_date");
        item.docDate = value(row, "doc_date");
        item.description = value(row, "description");
        item.actionReason = value(row, "action_reason");
        item.netAmount = value(row, "net_amount");
        item.grossAmount = value(row, "gross_amount");
        item.createdAt = value(row, "createdAt");
        item.updatedAt = value(row, "updatedAt");
        JSONObject projectName = row.optJSONObject("project_name");
        JSONObject project = row.optJSONObject("project");
        // Candidates are tried in order and the first non-empty one wins, so a nested project_name
        // object takes precedence over project, and the plain string field comes before
        // project.title.
        item.projectName = first(projectName == null ? null : projectName.opt("project_name"), project == null ? null : project.opt("project_name"), row.opt("project_name"), project == null ? null : project.opt("title"));
        item.projectCode = first(projectName == null ? null : projectName.opt("project_code"), project == null ? null : project.opt("project_code"));
        JSONObject assignee = row.optJSONObject("assignee");
        // Prefers the nested assignee object's id and otherwise falls back to the top-level field
        // under its stored key.
        item.assigneeId = first(assignee == null ? null : assignee.opt("id"), row.opt("f_wzyl6akzcr9"));
        item.assigneeName = first(assignee == null ? null : assignee.opt("nickname"), assignee == null ? null : assignee.opt("username"), row.opt("assignee"));
        // A creator under "User" takes precedence, and "createdBy" is read only when "User" is
        // absent or is not an object.
        JSONObject creator = row.optJSONObject("User");
        if (creator == null) {
            creator = row.optJSONObject("createdBy");
        }
        item.creatorName = first(creator == null ? null : creator.opt("nickname"), creator == null ? null : creator.opt("username"));
        item.items = row.optJSONArray("items");
        return item;
    }

    public String statusLabel() {
        // Unknown codes fall back to the raw code itself, so an empty status yields an empty
        // string rather than null.
        return label(STATUS_LABELS, status, status);
    }

    public String stageLabel() {
        return label(STAGE_LABELS, stage, stage);
    }

    // Returns the workflow step the given user may trigger on this item, or null if none applies.
    public Action actionFor(User user) {
        if (user == null) {
            return null;
        }
        // Checked before the in_review gate because draft and returned items are never in_review;
        // this is the only path that returns send=true.
        if (("draft".equals(status) || "returned".equals(status)) && "initial".equals(stage) && user.hasRole("sarparast_p")) {
            return new Action("ibbi6mcv3qz", "ارسال", true);
        }
        if (!"in_review".equals(status)) {
            return null;
        }
        // With no user id, or with an empty assigneeId against a non-empty id, this is false, and
        // only role-based site approval remains possible.
        boolean assignedToUser = user.id != null && user.id.equals(assigneeId);
        // Site review is the only stage where a role holder who is not the assignee may act.
        if ("site_review".equals(stage) && (assignedToUser || user.hasRole("Site_Supervisor"))) {
            return new Action("svsiteappr1", "تأیید سرپرست کارگاه", false);
        }
        if (!assignedToUser) {
            return null;
        }
        // Switching on a null String would throw NullPointerException, so null is turned into ""
        // and falls to the default case.
        String currentStage = stage == null ? "" : stage;
        switch (currentStage) {
            case "accounting_review": return new Action("svacctappr1", "تأیید حسابداری پروژه", false);
            case "manager_review": return new Action("svmgrappr1", "تأیید مدیر پروژه", false);
            case "technical_review": return new Action("775oj3t97m4", "تأیید دفتر فنی تهران", false);
            case "management_review": return new Action("svmgmtappr1", "تأیید معاونت", false);
            case "financial_review": return new Action("svfinappr1", "تأیید مالی", false);
            // Stages without an approval action, such as project_review or completed, reach here
            // and give no action.
            default: return null;
        }
    }

    static String value(JSONObject row, String key) {
        Object value = row.opt(key);
        // Non-string values are stringified, so a numeric 1500 becomes "1500", while JSON null and
        // a missing key both become "".
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    private static String first(Object... values) {
        if (values == null) {
            return "";
        }
        for (Object value : values) {
            // Skips Java null, JSON null and empty strings, so for (null, "", "A") the result is
            // "A"; if no candidate is usable, the result is "".
            if (value != null && value != JSONObject.NULL && !String.valueOf(value).isEmpty()) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    private static String label(Map<String, String> labels, String value, String fallback) {
        String label = labels.get(value);
        return label == null ? fallback : label;
    }
}
