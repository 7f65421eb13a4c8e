package ir.ixrovel.cartable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the list and the detail screen rest on. */
public class CartableItemTest {
    private static CartableItem item(String json) throws Exception {
        return CartableItem.fromJson(new JSONObject(json));
    }

    private static User user(String id, String... roles) {
        User user = new User();
        user.id = id;
        for (String role : roles) user.roles.add(role);
        return user;
    }

    @Test public void fromJsonFallsBack() throws Exception {
        CartableItem numbered = item("{\"id\":15,\"sv_number\":1402,\"net_amount\":1500,\"description\":null,\"project\":{\"title\":\"P\"},\"f_wzyl6akzcr9\":7,\"assignee\":\"Ali\",\"createdBy\":{\"username\":\"reza\"}}");
        assertEquals("15", numbered.id);
        assertEquals("صورت‌وضعیت 1402", numbered.title);
        assertEquals("1500", numbered.netAmount);
        assertEquals("", numbered.description);
        assertEquals("P", numbered.projectName);
        assertEquals("7", numbered.assigneeId);
        assertEquals("Ali", numbered.assigneeName);
        assertEquals("reza", numbered.creatorName);
        CartableItem nested = item("{\"title\":\"\",\"project_name\":{\"project_name\":\"A\",\"project_code\":\"C1\"},\"project\":{\"project_name\":\"B\",\"project_code\":\"C2\"},\"assignee\":{\"id\":3,\"username\":\"acct\"},\"User\":{\"nickname\":\"N\"},\"createdBy\":{\"nickname\":\"X\"}}");
        assertEquals("صورت‌وضعیت", nested.title);
        assertEquals("A", nested.projectName);
        assertEquals("C1", nested.projectCode);
        assertEquals("3", nested.assigneeId);
        assertEquals("acct", nested.assigneeName);
        assertEquals("N", nested.creatorName);
    }

    @Test public void labelsFallBackToTheCode() throws Exception {
        CartableItem known = item("{\"status\":\"returned\",\"stage\":\"site_review\"}");
        assertEquals("برگشت برای اصلاح", known.statusLabel());
        assertEquals("سرپرست کارگاه پروژه", known.stageLabel());
        CartableItem unknown = item("{\"status\":\"archived\",\"stage\":\"legal_review\"}");
        assertEquals("archived", unknown.statusLabel());
        assertEquals("legal_review", unknown.stageLabel());
        assertEquals("", item("{}").statusLabel());
    }

    @Test public void actionForFollowsTheWorkflowRules() throws Exception {
        CartableItem draft = item("{\"status\":\"draft\",\"stage\":\"initial\",\"assignee\":{\"id\":1}}");
        assertNull(draft.actionFor(null));
        CartableItem.Action send = item("{\"status\":\"returned\",\"stage\":\"initial\"}").actionFor(user("9", "sarparast_p"));
        assertEquals("ibbi6mcv3qz", send.workflow);
        assertTrue(send.send);
        assertNull("the assignee without the role may not send", draft.actionFor(user("1")));
        CartableItem site = item("{\"status\":\"in_review\",\"stage\":\"site_review\",\"assignee\":{\"id\":2}}");
        assertEquals("svsiteappr1", site.actionFor(user("5", "Site_Supervisor")).workflow);
        assertEquals("svsiteappr1", site.actionFor(user("2")).workflow);
        assertNull(site.actionFor(user("5")));
        String[][] stages = {{"accounting_review", "svacctappr1"}, {"manager_review", "svmgrappr1"}, {"technical_review", "775oj3t97m4"}, {"management_review", "svmgmtappr1"}, {"financial_review", "svfinappr1"}};
        for (String[] stage : stages) {
            CartableItem approval = item("{\"status\":\"in_review\",\"stage\":\"" + stage[0] + "\",\"assignee\":{\"id\":3}}");
            CartableItem.Action action = approval.actionFor(user("3"));
            assertEquals(stage[1], action.workflow);
            assertFalse(action.send);
        }
        assertNull("not the assignee", item("{\"status\":\"in_review\",\"stage\":\"manager_review\",\"assignee\":{\"id\":3}}").actionFor(user("4", "Site_Supervisor", "sarparast_p")));
        assertNull(item("{\"status\":\"in_review\",\"stage\":\"project_review\",\"assignee\":{\"id\":3}}").actionFor(user("3")));
        assertNull(item("{\"status\":\"approved\",\"stage\":\"completed\",\"assignee\":{\"id\":3}}").actionFor(user("3")));
        assertNull(item("{\"status\":\"in_review\",\"assignee\":{\"id\":3}}").actionFor(user("3")));
    }
}
