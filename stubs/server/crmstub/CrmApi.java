// Stand-in for the CRM server used by the app under Robolectric: the routes under /api/ and
// /faq, working on an in-memory JSON store loaded from stubs/server/seed.json. Callers
// (CrmStubServer) serialise access, so nothing here is thread-safe on its own.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class CrmApi {
    static final int PAGE_SIZE = 5;

    private static final SecureRandom RANDOM = new SecureRandom();

    private JsonObject store;
    private final Map<String, Integer> tokens = new HashMap<>();

    /** A successful answer. */
    static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    /** An error answer; its body is {"message": ..., "errors": [...]}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final List<String> errors;

        ApiError(int status, String message, String... errors) {
            this(status, message, java.util.Arrays.asList(errors));
        }

        ApiError(int status, String message, List<String> errors) {
            super(message);
            this.status = status;
            this.errors = errors;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("message", getMessage());
            JsonArray list = new JsonArray();
            for (String e : errors) {
                list.add(e);
            }
            o.add("errors", list);
            return o;
        }
    }

    /** Issued tokens survive a reload; they stay valid while their user exists. */
    void load(JsonObject seed) {
        store = seed;
    }

    JsonObject store() {
        return store;
    }

    Reply handle(String method, String path, Map<String, List<String>> q, JsonObject body, String auth) {
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (p.equals("/faq") && method.equals("GET")) {
            return new Reply(200, store.get("faq").deepCopy());
        }
        if (!p.startsWith("/api/")) {
            throw notFound("Route");
        }
        String[] parts = p.substring(5).split("/");
        if (parts.length > 2) {
            throw notFound("Route");
        }
        String route = method + " " + parts[0];
        if (parts.length == 2) {
            boolean named = parts[1].equals("me") || parts[1].equals("eula");
            route += named ? "/" + parts[1] : "/:id";
        }
        int id = parts.length == 2 ? parseId(parts[1]) : 0;

        switch (route) {
            case "POST token": return login(body);
            case "POST accounts": return signUp(body);
            case "GET legal_documents/eula": return ok("legal_document", store.get("legal_document").deepCopy());
            case "GET users/me": return me(caller(auth), q);
            case "PUT users/:id": return updateUser(caller(auth), id, body);
            case "GET workflows": return ok("workflows", workflows(caller(auth), false));
            case "GET stages": return ok("stages", stages(caller(auth)));
            case "GET templates": return ok("templates", ofAccount("templates", caller(auth)));
            case "GET leads": return listLeads(caller(auth), q);
            case "POST leads": return createLead(caller(auth), body);
            case "GET leads/:id": return ok("lead", lead(caller(auth), id));
            case "PUT leads/:id": return updateLead(caller(auth), id, body);
            case "POST instances": return createInstance(caller(auth), body);
            case "GET instances/:id": caller(auth); return ok("instance", byId("instances", id, "Instance"));
            case "PUT instances/:id": return updateInstance(caller(auth), id, body);
            case "GET notes": caller(auth); return ok("notes", filter("notes", "lead_id", first(q, "lead_id")));
            case "POST notes": return createNote(caller(auth), body);
            case "GET tasks": caller(auth); return listTasks(q);
            case "POST tasks": return createTask(caller(auth), body);
            case "PUT tasks/:id": caller(auth); return updateTask(id, body);
            case "GET sms_logs": caller(auth); return ok("sms_logs", filter("sms_logs", "lead_id", first(q, "lead_id")));
            case "POST mass_sms_logs": return sendSms(caller(auth), body);
            case "GET email_logs": caller(auth); return ok("email_logs", filter("email_logs", "lead_id", first(q, "lead_id")));
            case "POST email_logs": return sendEmail(caller(auth), body);
            case "GET touchpoints": caller(auth); return ok("touchpoints", filter("touchpoints", "lead_id", first(q, "lead_id")));
            case "POST touchpoints": return saveTouchpoint(caller(auth), 0, body);
            case "PUT touchpoints/:id": return saveTouchpoint(caller(auth), id, body);
            default: throw notFound("Route");
        }
    }

    // ---------------------------------------------------------------- sign-in, accounts, users

    private Reply login(JsonObject body) {
        if (!"password".equals(str(body, "grant_type"))) {
            throw new ApiError(422, "Unsupported grant type", "grant_type must be password");
        }
        JsonObject user = userByEmail(str(body, "username"));
        if (user == null || !user.get("password").getAsString().equals(str(body, "password"))) {
            throw new ApiError(401, "Invalid email or password", "Invalid email or password");
        }
        user.addProperty("last_sign_in_at", now());
        String token = randomHex(32);
        tokens.put(token, user.get("id").getAsInt());
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("refresh_token", randomHex(32));
        out.addProperty("token_type", "bearer");
        out.addProperty("expires_in", 7200);
        return new Reply(200, out);
    }

    private Reply signUp(JsonObject body) {
        JsonObject accountIn = obj(body, "account");
        JsonObject userIn = obj(body, "user");
        List<String> errors = new ArrayList<>();
        if (blank(str(accountIn, "name"))) {
            errors.add("Account name is required");
        }
        if (blank(str(userIn, "name"))) {
            errors.add("Name is required");
        }
        checkEmail(str(userIn, "email"), 0, errors);
        checkPassword(str(userIn, "password"), errors);
        failIfAny(errors);

        JsonArray accounts = store.getAsJsonArray("accounts");
        int accountId = nextId(accounts);
        String accountName = str(accountIn, "name");
        JsonObject account = new JsonObject();
        account.addProperty("id", accountId);
        account.addProperty("name", accountName);
        account.addProperty("uid", randomHex(16));
        account.addProperty("description", "");
        account.addProperty("slug", accountName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
        account.addProperty("api_key", randomHex(20));
        account.addProperty("primary_field", "name");
        account.addProperty("leads_count", 0);
        account.add("banned_domains", new JsonArray());
        account.add("workflow_categories", new JsonArray());
        account.add("sources", new JsonArray());
        account.add("tags", new JsonArray());
        account.addProperty("is_onboarded", false);
        account.addProperty("active_users_count", 1);
        account.addProperty("has_maximum_allowed_users", false);
        account.addProperty("has_maximum_allowed_workflows", false);
        account.addProperty("plan", "trial");
        account.add("user_ids", new JsonArray());
        account.add("email_template_folder_ids", new JsonArray());
        account.add("workflow_ids", new JsonArray());
        account.add("email_template_ids", new JsonArray());
        account.addProperty("subscription_id", "");
        accounts.add(account);

        JsonArray users = store.getAsJsonArray("users");
        int userId = nextId(users);
        String email = str(userIn, "email");
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        user.addProperty("email", email);
        user.addProperty("password", str(userIn, "password"));
        user.addProperty("uid", randomHex(16));
        user.addProperty("account_id", accountId);
        user.addProperty("name", str(userIn, "name"));
        user.addProperty("company", str(userIn, "company"));
        user.addProperty("role", "admin");
        user.addProperty("timezone", "UTC");
        user.addProperty("status", 1);
        user.addProperty("username", email.substring(0, email.indexOf('@')));
        user.addProperty("api_access_token", randomHex(20));
        user.add("last_sign_in_at", JsonNull.INSTANCE);
        user.addProperty("admin", true);
        user.addProperty("banned", false);
        user.addProperty("send_daily_summary", false);
        user.add("summary_reports_for_user_ids", new JsonArray());
        user.add("default_twilio_number", JsonNull.INSTANCE);
        user.addProperty("manager", false);
        user.addProperty("is_notification_enabled", true);
        user.addProperty("user_hash", randomHex(32));
        user.addProperty("is_onboarded", false);
        user.add("workflow_ids", new JsonArray());
        user.add("avatar_url", JsonNull.INSTANCE);
        JsonObject links = new JsonObject();
        links.addProperty("refered_instances", "/api/users/" + userId + "/refered_instances");
        links.addProperty("workflows", "/api/users/" + userId + "/workflows");
        user.add("links", links);
        user.add("urls", new JsonObject());
        users.add(user);
        account.getAsJsonArray("user_ids").add(userId);

        JsonObject out = new JsonObject();
        out.add("user", publicUser(user));
        out.add("account", account.deepCopy());
        return new Reply(201, out);
    }

    private Reply me(JsonObject me, Map<String, List<String>> q) {
        int accountId = me.get("account_id").getAsInt();
        String banned = first(q, "banned");
        JsonArray users = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            boolean sameAccount = u.get("account_id").getAsInt() == accountId;
            if (sameAccount && (banned == null || u.get("banned").getAsBoolean() == Boolean.parseBoolean(banned))) {
                users.add(publicUser(u));
            }
        }
        JsonArray accounts = new JsonArray();
        accounts.add(byId("accounts", accountId, "Account").deepCopy());
        JsonObject out = new JsonObject();
        out.add("user", publicUser(me));
        out.add("accounts", accounts);
        out.add("users", users);
        out.add("workflows", workflows(me, true));
        return new Reply(200, out);
    }

    private Reply updateUser(JsonObject me, int id, JsonObject body) {
        JsonObject user = byId("users", id, "User");
        if (user.get("account_id").getAsInt() != me.get("account_id").getAsInt()) {
            throw notFound("User");
        }
        JsonObject in = obj(body, "user");
        List<String> errors = new ArrayList<>();
        if (in.has("email")) {
            checkEmail(str(in, "email"), id, errors);
        }
        if (in.has("password")) {
            checkPassword(str(in, "password"), errors);
        }
        failIfAny(errors);
        for (String key : new String[]{"password", "name", "email", "timezone", "send_daily_summary"}) {
            if (in.has(key)) {
                user.add(key, in.get(key));
            }
        }
        return ok("user", publicUser(user));
    }

    private void checkEmail(String email, int ownerId, List<String> errors) {
        if (blank(email)) {
            errors.add("Email is required");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            errors.add("Email is invalid");
        } else {
            JsonObject holder = userByEmail(email);
            if (holder != null && holder.get("id").getAsInt() != ownerId) {
                errors.add("Email has already been taken");
            }
        }
    }

    private static void checkPassword(String password, List<String> errors) {
        if (blank(password)) {
            errors.add("Password is required");
        } else if (password.length() < 6) {
            errors.add("Password is too short (minimum is 6 characters)");
        }
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement e : store.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject caller(String auth) {
        String prefix = "bearer ";
        if (auth != null && auth.toLowerCase(Locale.ROOT).startsWith(prefix)) {
            Integer id = tokens.get(auth.substring(prefix.length()).trim());
            for (JsonElement e : store.getAsJsonArray("users")) {
                if (id != null && e.getAsJsonObject().get("id").getAsInt() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new ApiError(401, "Unauthorized", "Invalid or missing token");
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    // ---------------------------------------------------------------- workflows, stages, templates

    /** All of the account's workflows, or (onlyAccessible) those an admin or the listed users may open. */
    private JsonArray workflows(JsonObject me, boolean onlyAccessible) {
        boolean admin = "admin".equals(me.get("role").getAsString());
        JsonArray out = new JsonArray();
        for (JsonElement e : ofAccount("workflows", me)) {
            JsonArray allowed = e.getAsJsonObject().getAsJsonArray("accessible_ids");
            if (!onlyAccessible || admin || allowed.contains(me.get("id"))) {
                out.add(e);
            }
        }
        return out;
    }

    private JsonArray stages(JsonObject me) {
        Set<Integer> workflowIds = new HashSet<>();
        for (JsonElement w : workflows(me, false)) {
            workflowIds.add(w.getAsJsonObject().get("id").getAsInt());
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("stages")) {
            JsonObject stage = e.getAsJsonObject().deepCopy();
            if (workflowIds.contains(stage.get("workflow_id").getAsInt())) {
                stage.addProperty("instances_count", filter("instances", "stage_id", stage.get("id").getAsString()).size());
                out.add(stage);
            }
        }
        return out;
    }

    private JsonObject firstStage(int workflowId) {
        JsonObject best = null;
        for (JsonElement e : store.getAsJsonArray("stages")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("workflow_id").getAsInt() == workflowId
                    && (best == null || s.get("sequence").getAsInt() < best.get("sequence").getAsInt())) {
                best = s;
            }
        }
        if (best == null) {
            throw new ApiError(422, "Workflow has no stages", "Workflow has no stages");
        }
        return best;
    }

    // ---------------------------------------------------------------- leads

    private Reply listLeads(JsonObject me, Map<String, List<String>> q) {
        Set<String> workflowIds = valueSet(q, "workflow_id[]");
        Set<String> tags = valueSet(q, "tags[]");
        Set<String> sources = valueSet(q, "sources[]");
        String search = first(q, "search");
        String needle = search == null ? "" : search.toLowerCase(Locale.ROOT);
        boolean favorited = "true".equals(first(q, "favorited"));
        String assignee = "true".equals(first(q, "me")) ? me.get("id").getAsString() : null;
        String assignedTo = first(q, "assigned_to_id");

        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement e : ofAccount("leads", me)) {
            JsonObject lead = e.getAsJsonObject();
            JsonArray instances = filter("instances", "lead_id", lead.get("id").getAsString());
            boolean ok = (workflowIds.isEmpty() || anyValueIn(instances, "workflow_id", workflowIds))
                    && (tags.isEmpty() || anyIn(lead.getAsJsonArray("tags"), tags))
                    && (sources.isEmpty() || sources.contains(str(lead, "source")))
                    && (needle.isEmpty() || containsText(lead, needle))
                    && (!favorited || lead.get("favorited").getAsBoolean())
                    && (assignee == null || anyValueIn(instances, "assigned_to_id", Collections.singleton(assignee)))
                    && (assignedTo == null || anyValueIn(instances, "assigned_to_id", Collections.singleton(assignedTo)));
            if (ok) {
                matching.add(lead);
            }
        }

        String sortBy = first(q, "sort_by");
        final String key = "name".equals(sortBy) || "updated_at".equals(sortBy) ? sortBy : "created_at";
        Comparator<JsonObject> order = Comparator.comparing(
                (JsonObject l) -> String.valueOf(str(l, key)).toLowerCase(Locale.ROOT))
                .thenComparing(l -> l.get("id").getAsInt());
        if (!"asc".equals(first(q, "sort_direction"))) {
            order = order.reversed();
        }
        matching.sort(order);

        // A page is asked for by the leads list; the app's other callers want every match.
        int from = 0;
        int to = matching.size();
        if (first(q, "page") != null) {
            int page = Math.max(1, intParam(q, "page", 1));
            from = Math.min(matching.size(), (page - 1) * PAGE_SIZE);
            to = Math.min(matching.size(), from + PAGE_SIZE);
        }
        JsonArray leads = new JsonArray();
        JsonArray instances = new JsonArray();
        for (JsonObject lead : matching.subList(from, to)) {
            leads.add(lead);
            instances.addAll(filter("instances", "lead_id", lead.get("id").getAsString()));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("total_count", matching.size());
        JsonObject out = new JsonObject();
        out.add("leads", leads);
        out.add("instances", instances);
        out.add("meta", meta);
        return new Reply(200, out);
    }

    private static boolean containsText(JsonObject lead, String needle) {
        for (String field : new String[]{"name", "email", "company", "phone"}) {
            String value = str(lead, field);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private Reply createLead(JsonObject me, JsonObject body) {
        JsonObject in = obj(body, "lead");
        List<String> errors = new ArrayList<>();
        if (blank(str(in, "name"))) {
            errors.add("Name is required");
        }
        if (blank(str(in, "phone"))) {
            errors.add("Phone is required");
        }
        failIfAny(errors);
        String email = orEmpty(str(in, "email"));
        String now = now();
        JsonObject lead = new JsonObject();
        lead.addProperty("id", nextId(store.getAsJsonArray("leads")));
        lead.addProperty("account_id", me.get("account_id").getAsInt());
        lead.addProperty("email", email);
        lead.addProperty("name", str(in, "name"));
        lead.addProperty("status", "new");
        lead.addProperty("phone", str(in, "phone"));
        lead.addProperty("active", true);
        lead.add("tags", new JsonArray());
        lead.addProperty("created_at", now);
        lead.addProperty("updated_at", now);
        for (String field : new String[]{"city", "state", "street", "zip", "source", "website"}) {
            lead.addProperty(field, "");
        }
        lead.add("custom_fields", new JsonObject());
        lead.addProperty("archived", false);
        lead.addProperty("company", orEmpty(str(in, "company")));
        lead.addProperty("favorited", false);
        lead.addProperty("email_hash", md5(email.toLowerCase(Locale.ROOT)));
        lead.addProperty("is_new", true);
        lead.add("instance_assigned_to", new JsonArray());
        lead.addProperty("created_by_id", me.get("id").getAsInt());
        lead.addProperty("total_deal_value", 0);
        lead.add("instance_ids", new JsonArray());
        store.getAsJsonArray("leads").add(lead);
        return new Reply(201, single("lead", lead));
    }

    private Reply updateLead(JsonObject me, int id, JsonObject body) {
        JsonObject lead = lead(me, id);
        for (Map.Entry<String, JsonElement> field : obj(body, "lead").entrySet()) {
            if (!field.getKey().equals("id")) {
                lead.add(field.getKey(), field.getValue());
            }
        }
        lead.addProperty("updated_at", now());
        JsonObject out = single("lead", lead);
        out.add("instances", filter("instances", "lead_id", String.valueOf(id)));
        return new Reply(200, out);
    }

    private JsonObject lead(JsonObject me, int id) {
        JsonObject lead = byId("leads", id, "Lead");
        if (lead.get("account_id").getAsInt() != me.get("account_id").getAsInt()) {
            throw notFound("Lead");
        }
        return lead;
    }

    /** Recomputes the lead fields derived from its instances. */
    private void refreshLead(JsonObject lead) {
        JsonArray ids = new JsonArray();
        JsonArray assigned = new JsonArray();
        int total = 0;
        for (JsonElement e : filter("instances", "lead_id", lead.get("id").getAsString())) {
            JsonObject instance = e.getAsJsonObject();
            ids.add(instance.get("id"));
            total += instance.get("deal_value").getAsInt();
            JsonObject a = new JsonObject();
            a.add("assigned_to_name", instance.get("assigned_to_name"));
            a.add("workflow_name", instance.get("workflow_name"));
            a.add("current_stage_name", instance.get("stage_name"));
            assigned.add(a);
        }
        lead.add("instance_ids", ids);
        lead.add("instance_assigned_to", assigned);
        lead.addProperty("total_deal_value", total);
        lead.addProperty("updated_at", now());
    }

    // ---------------------------------------------------------------- instances

    private Reply createInstance(JsonObject me, JsonObject body) {
        JsonObject in = obj(body, "instance");
        List<String> errors = new ArrayList<>();
        if (!hasValue(in, "lead_id")) {
            errors.add("Lead is required");
        }
        if (!hasValue(in, "workflow_id")) {
            errors.add("Workflow is required");
        }
        failIfAny(errors);
        JsonObject lead = lead(me, in.get("lead_id").getAsInt());
        JsonObject workflow = byId("workflows", in.get("workflow_id").getAsInt(), "Workflow");
        JsonObject stage = firstStage(workflow.get("id").getAsInt());
        String now = now();
        JsonObject instance = new JsonObject();
        instance.addProperty("id", nextId(store.getAsJsonArray("instances")));
        instance.add("lead_id", lead.get("id"));
        instance.addProperty("deal_value", hasValue(in, "deal_value") ? Math.round(in.get("deal_value").getAsDouble()) : 0);
        instance.addProperty("created_at", now);
        instance.addProperty("archived", false);
        for (String field : new String[]{"expires_at", "lost_reason", "refered_by_id", "refered_at",
                "closed_at", "lost_at", "referred_by_name"}) {
            instance.add(field, JsonNull.INSTANCE);
        }
        instance.addProperty("is_lost", false);
        instance.addProperty("is_closed", false);
        setStage(instance, workflow, stage, now);
        setAssignee(instance, in.get("assigned_to_id"), now);
        store.getAsJsonArray("instances").add(instance);
        refreshLead(lead);
        return new Reply(201, single("instance", instance));
    }

    private Reply updateInstance(JsonObject me, int id, JsonObject body) {
        JsonObject instance = byId("instances", id, "Instance");
        JsonObject lead = lead(me, instance.get("lead_id").getAsInt());
        JsonObject in = obj(body, "instance");
        String now = now();
        int workflowId = hasValue(in, "workflow_id") ? in.get("workflow_id").getAsInt() : instance.get("workflow_id").getAsInt();
        JsonObject workflow = byId("workflows", workflowId, "Workflow");
        JsonObject stage;
        if (hasValue(in, "stage_id")) {
            stage = byId("stages", in.get("stage_id").getAsInt(), "Stage");
            if (stage.get("workflow_id").getAsInt() != workflowId) {
                throw new ApiError(422, "Stage does not belong to the workflow", "Stage does not belong to the workflow");
            }
        } else if (workflowId != instance.get("workflow_id").getAsInt()) {
            stage = firstStage(workflowId);
        } else {
            stage = byId("stages", instance.get("stage_id").getAsInt(), "Stage");
        }
        if (stage.get("id").getAsInt() != instance.get("stage_id").getAsInt()) {
            setStage(instance, workflow, stage, now);
        }
        if (hasValue(in, "deal_value")) {
            instance.addProperty("deal_value", Math.round(in.get("deal_value").getAsDouble()));
        }
        if (in.has("assigned_to_id") && !in.get("assigned_to_id").equals(instance.get("assigned_to_id"))) {
            setAssignee(instance, in.get("assigned_to_id"), now);
        }
        refreshLead(lead);
        return ok("instance", instance);
    }

    private static void setStage(JsonObject instance, JsonObject workflow, JsonObject stage, String now) {
        instance.add("workflow_id", workflow.get("id"));
        instance.add("workflow_name", workflow.get("name"));
        instance.add("stage_id", stage.get("id"));
        instance.add("stage_name", stage.get("name"));
        instance.addProperty("last_moved_at", now);
    }

    private void setAssignee(JsonObject instance, JsonElement userId, String now) {
        if (userId == null || userId.isJsonNull()) {
            instance.add("assigned_to_id", JsonNull.INSTANCE);
            instance.add("assigned_to_name", JsonNull.INSTANCE);
            instance.add("assigned_at", JsonNull.INSTANCE);
            return;
        }
        JsonObject user = byId("users", userId.getAsInt(), "User");
        instance.add("assigned_to_id", user.get("id"));
        instance.add("assigned_to_name", user.get("name"));
        instance.addProperty("assigned_at", now);
    }

    // ---------------------------------------------------------------- notes and tasks

    private Reply createNote(JsonObject me, JsonObject body) {
        JsonObject in = obj(body, "note");
        List<String> errors = new ArrayList<>();
        if (blank(str(in, "text"))) {
            errors.add("Text is required");
        }
        if (!hasValue(in, "lead_id")) {
            errors.add("Lead is required");
        }
        failIfAny(errors);
        JsonObject lead = lead(me, in.get("lead_id").getAsInt());
        String now = now();
        JsonObject note = new JsonObject();
        note.addProperty("id", nextId(store.getAsJsonArray("notes")));
        note.addProperty("text", str(in, "text"));
        note.add("created_by_id", me.get("id"));
        note.addProperty("created_at", now);
        note.addProperty("updated_at", now);
        note.add("lead_id", lead.get("id"));
        note.addProperty("sanitized_text", str(in, "text").replaceAll("<[^>]*>", ""));
        note.add("created_by_name", me.get("name"));
        store.getAsJsonArray("notes").add(note);
        return new Reply(201, single("note", note));
    }

    private Reply listTasks(Map<String, List<String>> q) {
        String concerning = first(q, "concerning");
        if (concerning == null) {
            return ok("tasks", filter("tasks", "lead_id", first(q, "lead_id")));
        }
        JsonArray out = filter("tasks", "assigned_to_id", concerning);
        for (JsonElement e : filter("tasks", "assigned_by_id", concerning)) {
            if (!out.contains(e)) {
                out.add(e);
            }
        }
        return ok("tasks", out);
    }

    private Reply createTask(JsonObject me, JsonObject body) {
        JsonObject in = obj(body, "task");
        if (blank(str(in, "name"))) {
            throw new ApiError(422, "Name is required", "Name is required");
        }
        if (hasValue(in, "lead_id")) {
            lead(me, in.get("lead_id").getAsInt());
        }
        JsonObject task = new JsonObject();
        task.addProperty("id", nextId(store.getAsJsonArray("tasks")));
        task.addProperty("label", "");
        task.addProperty("description", "");
        task.add("assigned_to_id", JsonNull.INSTANCE);
        task.add("assigned_by_id", me.get("id"));
        task.add("due", JsonNull.INSTANCE);
        task.addProperty("completed", false);
        task.add("lead_id", JsonNull.INSTANCE);
        task.addProperty("is_reminder", false);
        task.add("completed_at", JsonNull.INSTANCE);
        task.add("duration", JsonNull.INSTANCE);
        mergeTask(task, in);
        store.getAsJsonArray("tasks").add(task);
        return new Reply(201, single("task", task));
    }

    private Reply updateTask(int id, JsonObject body) {
        JsonObject task = byId("tasks", id, "Task");
        JsonObject in = obj(body, "task");
        if (in.has("name") && blank(str(in, "name"))) {
            throw new ApiError(422, "Name is required", "Name is required");
        }
        mergeTask(task, in);
        return ok("task", task);
    }

    private static void mergeTask(JsonObject task, JsonObject in) {
        boolean wasCompleted = task.get("completed").getAsBoolean();
        for (Map.Entry<String, JsonElement> field : in.entrySet()) {
            if (!field.getKey().equals("id")) {
                task.add(field.getKey(), field.getValue());
            }
        }
        if (in.has("due") && in.get("due").isJsonPrimitive()) {
            task.addProperty("due", timestamp(in.get("due").getAsString()));
        }
        boolean completed = task.get("completed").getAsBoolean();
        if (completed && !wasCompleted) {
            task.addProperty("completed_at", now());
        } else if (!completed) {
            task.add("completed_at", JsonNull.INSTANCE);
        }
    }

    // ---------------------------------------------------------------- sms, e-mail, touch points

    private Reply sendSms(JsonObject me, JsonObject body) {
        JsonObject in = obj(body, "mass_sms_log");
        JsonArray leadIds = in.has("lead_ids") && in.get("lead_ids").isJsonArray() ? in.getAsJsonArray("lead_ids") : new JsonArray();
        List<String> errors = new ArrayList<>();
        if (blank(str(in, "content"))) {
            errors.add("Content is required");
        }
        if (leadIds.size() == 0) {
            errors.add("Lead ids are required");
        }
        failIfAny(errors);
        String from = str(in, "from") != null ? str(in, "from") : orEmpty(str(me, "default_twilio_number"));
        List<JsonObject> leads = new ArrayList<>();
        for (JsonElement leadId : leadIds) {
            leads.add(lead(me, leadId.getAsInt()));
        }
        String now = now();
        JsonArray smsLogs = store.getAsJsonArray("sms_logs");
        JsonArray smsIds = new JsonArray();
        for (JsonObject lead : leads) {
            JsonObject sms = new JsonObject();
            sms.addProperty("id", nextId(smsLogs));
            sms.add("lead_id", lead.get("id"));
            sms.add("user_id", me.get("id"));
            sms.addProperty("from", from);
            sms.add("to", lead.get("phone"));
            sms.addProperty("content", str(in, "content"));
            sms.addProperty("is_sent", true);
            sms.addProperty("error", "");
            sms.addProperty("twilio_sid", "SM" + randomHex(16));
            sms.addProperty("created_at", now);
            sms.addProperty("updated_at", now);
            sms.addProperty("direction", "outbound-api");
            sms.addProperty("is_cancelled", false);
            sms.addProperty("cancellation_reason", "");
            sms.addProperty("send_after_seconds", 0);
            sms.addProperty("media_url", "");
            sms.addProperty("is_automated", false);
            smsLogs.add(sms);
            smsIds.add(sms.get("id"));
        }
        JsonArray massLogs = store.getAsJsonArray("mass_sms_logs");
        JsonObject mass = new JsonObject();
        mass.addProperty("id", nextId(massLogs));
        mass.addProperty("content", str(in, "content"));
        mass.addProperty("from", from);
        mass.add("lead_ids", leadIds);
        mass.add("sms_log_ids", smsIds);
        mass.add("user_id", me.get("id"));
        mass.addProperty("created_at", now);
        mass.addProperty("updated_at", now);
        massLogs.add(mass);
        return new Reply(201, single("mass_sms_log", mass));
    }

    private Reply sendEmail(JsonObject me, JsonObject body) {
        JsonObject in = obj(body, "email_log");
        List<String> errors = new ArrayList<>();
        if (blank(str(in, "subject"))) {
            errors.add("Subject is required");
        }
        if (!hasValue(in, "lead_id")) {
            errors.add("Lead is required");
        }
        failIfAny(errors);
        JsonObject lead = lead(me, in.get("lead_id").getAsInt());
        if (blank(str(lead, "email"))) {
            throw new ApiError(422, "To email is required", "To email is required");
        }
        String now = now();
        JsonArray logs = store.getAsJsonArray("email_logs");
        JsonObject log = new JsonObject();
        log.addProperty("id", nextId(logs));
        log.add("lead_id", lead.get("id"));
        log.addProperty("html", orEmpty(str(in, "html")));
        log.addProperty("from_email", orEmpty(str(in, "from_email")));
        log.add("to_email", lead.get("email"));
        log.addProperty("reply_to_email", orEmpty(str(in, "reply_to_email")));
        log.addProperty("subject", str(in, "subject"));
        log.addProperty("send_after_seconds", 0);
        log.addProperty("is_sent", true);
        log.addProperty("is_open", false);
        log.addProperty("is_unsubscribed", false);
        log.addProperty("created_at", now);
        log.addProperty("updated_at", now);
        log.addProperty("uid", randomHex(16));
        log.addProperty("sent_at", now);
        log.addProperty("is_cancelled", false);
        log.addProperty("cancellation_reason", "");
        log.addProperty("is_delivered", false);
        log.addProperty("delivered_at", "");
        log.addProperty("open_count", 0);
        log.addProperty("last_opened_at", "");
        log.addProperty("is_dropped", false);
        log.addProperty("drop_reason", "");
        log.addProperty("is_bounced", false);
        log.addProperty("is_automated", false);
        logs.add(log);
        return new Reply(201, single("email_log", log));
    }

    private Reply saveTouchpoint(JsonObject me, int id, JsonObject body) {
        JsonObject in = obj(body, "touchpoint");
        JsonArray all = store.getAsJsonArray("touchpoints");
        JsonObject touchpoint;
        if (id > 0) {
            touchpoint = byId("touchpoints", id, "Touchpoint");
        } else {
            touchpoint = new JsonObject();
            touchpoint.addProperty("id", nextId(all));
            touchpoint.add("label", JsonNull.INSTANCE);
            touchpoint.addProperty("created_at", now());
            touchpoint.add("lead_id", JsonNull.INSTANCE);
            touchpoint.add("workflow_id", JsonNull.INSTANCE);
            touchpoint.add("note", JsonNull.INSTANCE);
            touchpoint.add("of_type", JsonNull.INSTANCE);
            touchpoint.add("remind_after_seconds", JsonNull.INSTANCE);
            touchpoint.add("response", JsonNull.INSTANCE);
            touchpoint.add("user_id", me.get("id"));
            touchpoint.addProperty("set_reminder", false);
            touchpoint.addProperty("hide_lead", false);
        }
        JsonObject merged = touchpoint.deepCopy();
        for (Map.Entry<String, JsonElement> field : in.entrySet()) {
            if (!field.getKey().equals("id")) {
                merged.add(field.getKey(), field.getValue());
            }
        }
        List<String> errors = new ArrayList<>();
        if (blank(str(merged, "of_type"))) {
            errors.add("Of type is required");
        }
        if (!hasValue(merged, "lead_id")) {
            errors.add("Lead is required");
        }
        failIfAny(errors);
        lead(me, merged.get("lead_id").getAsInt());
        merged.addProperty("updated_at", now());
        if (id > 0) {
            for (Map.Entry<String, JsonElement> field : merged.entrySet()) {
                touchpoint.add(field.getKey(), field.getValue());
            }
        } else {
            touchpoint = merged;
            all.add(touchpoint);
        }
        return new Reply(id > 0 ? 200 : 201, single("touchpoint", touchpoint));
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject byId(String collection, int id, String what) {
        for (JsonElement e : store.getAsJsonArray(collection)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw notFound(what);
    }

    /** Items whose field equals value (compared as text); a null value keeps every item. */
    private JsonArray filter(String collection, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.getAsJsonArray(collection)) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (value == null || (v != null && !v.isJsonNull() && v.getAsString().equals(value))) {
                out.add(e);
            }
        }
        return out;
    }

    private JsonArray ofAccount(String collection, JsonObject me) {
        return filter(collection, "account_id", me.get("account_id").getAsString());
    }

    private static boolean anyValueIn(JsonArray items, String field, Set<String> values) {
        for (JsonElement e : items) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && values.contains(v.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyIn(JsonArray list, Set<String> values) {
        for (JsonElement e : list) {
            if (values.contains(e.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static int nextId(JsonArray items) {
        int max = 0;
        for (JsonElement e : items) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    private static int parseId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Set<String> valueSet(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null ? Collections.<String>emptySet() : new HashSet<>(values);
    }

    private static int intParam(Map<String, List<String>> q, String key, int fallback) {
        String value = first(q, key);
        return value == null ? fallback : parseId(value);
    }

    private static JsonObject obj(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean hasValue(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void failIfAny(List<String> errors) {
        if (!errors.isEmpty()) {
            throw new ApiError(422, String.join(", ", errors), errors);
        }
    }

    private static ApiError notFound(String what) {
        return new ApiError(404, "Not found", what + " not found");
    }

    private static Reply ok(String key, JsonElement value) {
        return new Reply(200, single(key, value));
    }

    private static JsonObject single(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /**
     * A due time as the app sends it, "yyyy-MM-dd-HH:mm aa" in UTC, is stored as a timestamp like
     * every other time; a timestamp stays as it is.
     */
    static String timestamp(String text) {
        SimpleDateFormat app = new SimpleDateFormat("yyyy-MM-dd-HH:mm aa", Locale.US);
        app.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format(app.parse(text));
        } catch (ParseException e) {
            return text;
        }
    }

    static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
