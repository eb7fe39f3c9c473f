package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import net.alvetra.trixnity.clientserverapi.model.push.DeletePushRule
import net.alvetra.trixnity.clientserverapi.model.push.GetNotifications
import net.alvetra.trixnity.clientserverapi.model.push.GetPushRule
import net.alvetra.trixnity.clientserverapi.model.push.GetPushRuleActions
import net.alvetra.trixnity.clientserverapi.model.push.GetPushRuleEnabled
import net.alvetra.trixnity.clientserverapi.model.push.GetPushRules
import net.alvetra.trixnity.clientserverapi.model.push.GetPushers
import net.alvetra.trixnity.clientserverapi.model.push.Pusher
import net.alvetra.trixnity.clientserverapi.model.push.SetPushRule
import net.alvetra.trixnity.clientserverapi.model.push.SetPushRuleActions
import net.alvetra.trixnity.clientserverapi.model.push.SetPushRuleEnabled
import net.alvetra.trixnity.clientserverapi.model.push.SetPushers
import net.alvetra.trixnity.core.model.push.PushAction
import net.alvetra.trixnity.core.model.push.PushRule
import net.alvetra.trixnity.core.model.push.PushRuleKind
import net.alvetra.trixnity.core.model.push.PushRuleSet

/** Push rules (global scope), pushers and notifications. */
class PushApiClientImpl(private val baseClient: MatrixClientServerApiBaseClient) {

    suspend fun getPushRules(): Result<PushRuleSet> = runCatching {
        baseClient.request(GetPushRules, GetPushRules.serializer()) { response ->
            handlePushRulesResponse(response, pushRulesResponseHandler, false, baseClient, null)
        }.global
    }

    suspend fun getPushRule(kind: PushRuleKind, ruleId: String): Result<PushRule> = runCatching {
        baseClient.request(GetPushRule(kind, ruleId), GetPushRule.serializer()) { response ->
            PushApiClientImpl5()(response.body<PushRule>())
        }
    }

    /** Adds or replaces a user rule, placed [before] or [after] another rule of the same kind. */
    suspend fun setPushRule(
        kind: PushRuleKind,
        ruleId: String,
        request: SetPushRule.Request,
        before: String? = null,
        after: String? = null,
    ): Result<Unit> = runCatching {
        baseClient.request(
            SetPushRule(kind, ruleId, before, after),
            SetPushRule.serializer(),
            request,
            typeInfo<SetPushRule.Request>(),
            decode = PushApiClientImpl20(PushApiClientImpl21(), false, baseClient, null),
        )
    }

    suspend fun deletePushRule(kind: PushRuleKind, ruleId: String): Result<Unit> = runCatching {
        baseClient.request(
            DeletePushRule(kind, ruleId),
            DeletePushRule.serializer(),
            decode = PushApiClientImpl20(unitResponseHandler, false, baseClient, null),
        )
    }

    suspend fun getPushRuleEnabled(kind: PushRuleKind, ruleId: String): Result<Boolean> = runCatching {
        baseClient.request(GetPushRuleEnabled(kind, ruleId), GetPushRuleEnabled.serializer()) { response ->
            handlePushRuleEnabledResponse(response, { it }, false, baseClient, null)
        }.enabled
    }

    suspend fun setPushRuleEnabled(kind: PushRuleKind, ruleId: String, enabled: Boolean): Result<Unit> =
        runCatching {
            baseClient.request(
                SetPushRuleEnabled(kind, ruleId),
                SetPushRuleEnabled.serializer(),
                SetPushRuleEnabled.Request(enabled),
                typeInfo<SetPushRuleEnabled.Request>(),
                decode = PushApiClientImpl20(PushApiClientImpl21(), false, baseClient, null),
            )
        }

    suspend fun getPushRuleActions(kind: PushRuleKind, ruleId: String): Result<List<PushAction>> = runCatching {
        baseClient.request(GetPushRuleActions(kind, ruleId), GetPushRuleActions.serializer()) { response ->
            response.body<GetPushRuleActions.Response>().actions
        }
    }

    suspend fun setPushRuleActions(kind: PushRuleKind, ruleId: String, actions: List<PushAction>): Result<Unit> =
        runCatching {
            baseClient.request(
                SetPushRuleActions(kind, ruleId),
                SetPushRuleActions.serializer(),
                SetPushRuleActions.Request(actions),
                typeInfo<SetPushRuleActions.Request>(),
                decode = PushApiClientImpl20(unitResponseHandler, false, baseClient, null),
            )
        }

    suspend fun getPushers(): Result<List<Pusher>> = runCatching {
        baseClient.request(GetPushers, GetPushers.serializer()) { response ->
            handlePushersResponse(response, pushersResponseHandler, false, baseClient, null)
        }.pushers
    }

    /** Adds, replaces or (with a null kind) removes a pusher. */
    suspend fun setPushers(request: SetPushers.Request): Result<Unit> = runCatching {
        // the Json leaves nulls out, but removing needs `"kind": null`
        val body = baseClient.json.encodeToJsonElement(SetPushers.Request.serializer(), request).jsonObject
            .let { if (request.kind == null) JsonObject(it + ("kind" to JsonNull)) else it }
        baseClient.request(
            SetPushers,
            SetPushers.serializer(),
            body,
            typeInfo<JsonObject>(),
            decode = PushApiClientImpl20(unitResponseHandler, false, baseClient, null),
        )
    }

    suspend fun getNotifications(
        from: String? = null,
        limit: Long? = null,
        only: String? = null,
    ): Result<GetNotifications.Response> = runCatching {
        baseClient.request(
            GetNotifications(from, limit, only),
            GetNotifications.serializer(),
            decode = PushApiClientImpl4(PushApiClientImpl3(), false, baseClient, null),
        )
    }
}
