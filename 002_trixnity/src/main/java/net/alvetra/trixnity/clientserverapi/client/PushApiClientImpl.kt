/*
 * Wraps the push rule, pusher and notification endpoints around one shared base client. Each
 * public method builds an endpoint object and passes it to baseClient.request with its serializer.
 * Writes also pass a request body and its type info, and every method passes a decode step that
 * turns the HttpResponse into a value. runCatching turns any exception from the request or from
 * decoding into a failed Result. The decode steps are the nested decoder classes and handle*
 * functions; each picks text decoding, Ktor's body conversion or a JsonElement pass, then calls an
 * identity handler. Some getters then narrow the decoded response to a single field.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import net.alvetra.trixnity.api.client.MatrixApiClient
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

    /**
     * Decodes the whole GetPushRules.Response through handlePushRulesResponse with forceJson false
     * and no serializer, so Ktor's body conversion runs; the value request yields is then reduced
     * to its global rule set.
     */
    suspend fun getPushRules(): Result<PushRuleSet> = runCatching {
        baseClient.request(GetPushRules, GetPushRules.serializer()) { response ->
            handlePushRulesResponse(response, pushRulesResponseHandler, false, baseClient, null)
        }.global
    }

    /**
     * Ktor reads the body straight into a PushRule, which GetPushRuleResponseIdentity returns as
     * decoded.
     */
    suspend fun getPushRule(kind: PushRuleKind, ruleId: String): Result<PushRule> = runCatching {
        baseClient.request(GetPushRule(kind, ruleId), GetPushRule.serializer()) { response ->
            GetPushRuleResponseIdentity()(response.body<PushRule>())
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
        // before and after travel in the endpoint object, not in the body; the body is the
        // caller's request, declared to Ktor by typeInfo. The empty reply goes through
        // EmptyResponseDecoder, whose false and null arguments select its bodyNullable(Unit)
        // branch.
        baseClient.request(
            SetPushRule(kind, ruleId, before, after),
            SetPushRule.serializer(),
            request,
            typeInfo<SetPushRule.Request>(),
            decode = EmptyResponseDecoder(EmptyResponseIdentity(), false, baseClient, null),
        )
    }

    /**
     * No request body is sent; the reply is decoded as Unit and passed through the shared
     * unitResponseHandler.
     */
    suspend fun deletePushRule(kind: PushRuleKind, ruleId: String): Result<Unit> = runCatching {
        baseClient.request(
            DeletePushRule(kind, ruleId),
            DeletePushRule.serializer(),
            decode = EmptyResponseDecoder(unitResponseHandler, false, baseClient, null),
        )
    }

    /**
     * The identity lambda leaves the decoded GetPushRuleEnabled.Response unchanged, and only its
     * enabled flag is returned.
     */
    suspend fun getPushRuleEnabled(kind: PushRuleKind, ruleId: String): Result<Boolean> = runCatching {
        baseClient.request(GetPushRuleEnabled(kind, ruleId), GetPushRuleEnabled.serializer()) { response ->
            handlePushRuleEnabledResponse(response, { it }, false, baseClient, null)
        }.enabled
    }

    /**
     * The flag travels in the body as SetPushRuleEnabled.Request, while kind and ruleId go into
     * the endpoint object.
     */
    suspend fun setPushRuleEnabled(kind: PushRuleKind, ruleId: String, enabled: Boolean): Result<Unit> =
        runCatching {
            baseClient.request(
                SetPushRuleEnabled(kind, ruleId),
                SetPushRuleEnabled.serializer(),
                SetPushRuleEnabled.Request(enabled),
                typeInfo<SetPushRuleEnabled.Request>(),
                decode = EmptyResponseDecoder(EmptyResponseIdentity(), false, baseClient, null),
            )
        }

    /**
     * Unlike the other getters, this decodes inline without a handle* helper and returns only the
     * actions list from the response wrapper.
     */
    suspend fun getPushRuleActions(kind: PushRuleKind, ruleId: String): Result<List<PushAction>> = runCatching {
        baseClient.request(GetPushRuleActions(kind, ruleId), GetPushRuleActions.serializer()) { response ->
            response.body<GetPushRuleActions.Response>().actions
        }
    }

    /**
     * The actions list is wrapped in SetPushRuleActions.Request for the body; the reply is decoded
     * as Unit.
     */
    suspend fun setPushRuleActions(kind: PushRuleKind, ruleId: String, actions: List<PushAction>): Result<Unit> =
        runCatching {
            baseClient.request(
                SetPushRuleActions(kind, ruleId),
                SetPushRuleActions.serializer(),
                SetPushRuleActions.Request(actions),
                typeInfo<SetPushRuleActions.Request>(),
                decode = EmptyResponseDecoder(unitResponseHandler, false, baseClient, null),
            )
        }

    /**
     * Follows the same path as getPushRules, using handlePushersResponse, and returns only the
     * pushers list.
     */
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
        // The patched JsonObject is what gets sent, declared with typeInfo<JsonObject>. For
        // example, an encoded object with fields x and y but no kind goes out as x, y and "kind":
        // null. With a non-null kind, the encoded object is sent untouched.
        baseClient.request(
            SetPushers,
            SetPushers.serializer(),
            body,
            typeInfo<JsonObject>(),
            decode = EmptyResponseDecoder(unitResponseHandler, false, baseClient, null),
        )
    }

    /**
     * All three paging and filter arguments are nullable and go into the endpoint object.
     * GetNotificationsResponseDecoder gets forceJson false and no serializer, so Ktor converts the
     * body directly.
     */
    suspend fun getNotifications(
        from: String? = null,
        limit: Long? = null,
        only: String? = null,
    ): Result<GetNotifications.Response> = runCatching {
        baseClient.request(
            GetNotifications(from, limit, only),
            GetNotifications.serializer(),
            decode = GetNotificationsResponseDecoder(GetNotificationsResponseIdentity(), false, baseClient, null),
        )
    }

    /**
     * Identity handler for empty replies, shared by deletePushRule, setPushRuleActions and
     * setPushers. It behaves like EmptyResponseIdentity, which setPushRule and setPushRuleEnabled
     * use instead.
     */
    internal val unitResponseHandler: suspend (Unit) -> Unit = { it }

    // Decodes the response body (as text when JSON is forced, else via the client's body conversion)
    // and passes the result on to the response handler.
    private fun decodingResponseHandler(
        client: MatrixApiClient,
        forceJson: Boolean,
        responseSerializer: KSerializer<Unit>?,
        responseHandler: suspend (Unit) -> Unit,
    ): suspend (HttpResponse) -> Unit = { response ->
        val responseBody: Unit =
            if (forceJson) client.json.decodeFromString(responseSerializer ?: Unit.serializer(), response.bodyAsText())
            else if (responseSerializer == null) response.body<Unit>()
            else client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        responseHandler(responseBody)
    }

    /**
     * Function-type object that returns the decoded notifications response unchanged, so
     * getNotifications yields exactly the decoded body.
     */
    class GetNotificationsResponseIdentity : suspend (GetNotifications.Response) -> GetNotifications.Response {
        override suspend operator fun invoke(
            responseContent: GetNotifications.Response,
        ): GetNotifications.Response = responseContent
    }

    /**
     * Implements the function type a decode step needs, so an instance can be passed as decode
     * directly. Its fields fix the decoding path for every call of that instance.
     */
    class GetNotificationsResponseDecoder(
        private val responseHandler: suspend (GetNotifications.Response) -> GetNotifications.Response,
        private val forceJson: Boolean,
        private val client: MatrixApiClient,
        private val responseSerializer: KSerializer<GetNotifications.Response>?,
    ) : suspend (HttpResponse) -> GetNotifications.Response {
        /**
         * Branches are checked in order. forceJson comes first; next, a missing serializer lets
         * Ktor convert the body by type info. Otherwise the body is read as a JsonElement and
         * decoded with the custom serializer.
         */
        override suspend operator fun invoke(
            httpResponse: HttpResponse,
        ): GetNotifications.Response {
            // forceJson decodes the plain body text with the client's Json instance
            val responseContent = if (forceJson) {
                // A given serializer wins even here; without one, the default
                // GetNotifications.Response serializer reads the text.
                client.json.decodeFromString(
                    responseSerializer ?: GetNotifications.Response.serializer(),
                    httpResponse.bodyAsText()
                )
            } else if (responseSerializer == null) httpResponse.call.bodyNullable(
                typeInfo<GetNotifications.Response>()
            ) as GetNotifications.Response else client.json.decodeFromJsonElement(
                responseSerializer,
                httpResponse.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement
            )
            // The handler runs only after decoding has finished, so it always receives a complete
            // response object.
            return responseHandler(responseContent)
        }
    }

    /**
     * Returns the PushRule it receives; getPushRule uses it as its handler.
     */
    class GetPushRuleResponseIdentity : suspend (PushRule) -> PushRule {
        override suspend operator fun invoke(
            responseContent: PushRule,
        ): PushRule = responseContent
    }

    /**
     * The same three-way choice as the decoder classes, written as a function. forceJson reads the
     * body text, a null serializer lets Ktor convert the body, and otherwise a JsonElement is
     * decoded with the given serializer. Because forceJson is checked first, a serializer passed
     * along with it is applied to the text.
     */
    internal suspend fun handlePushRuleEnabledResponse(
        response: HttpResponse,
        responseHandler: suspend (GetPushRuleEnabled.Response) -> GetPushRuleEnabled.Response,
        forceJson: Boolean,
        client: MatrixApiClient,
        responseSerializer: KSerializer<GetPushRuleEnabled.Response>?,
    ): GetPushRuleEnabled.Response {
        val result = when {
            forceJson -> client.json.decodeFromString(responseSerializer ?: GetPushRuleEnabled.Response.serializer(), response.bodyAsText())
            responseSerializer == null -> response.body<GetPushRuleEnabled.Response>()
            else -> client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
        return responseHandler(result)
    }

    /**
     * Identity handler passed by getPushRules.
     */
    internal val pushRulesResponseHandler: suspend (GetPushRules.Response) -> GetPushRules.Response = { it }

    /**
     * Same decoding as handlePushRuleEnabledResponse, for GetPushRules.Response; whatever the
     * handler returns is returned as is.
     */
    internal suspend fun handlePushRulesResponse(
        response: HttpResponse,
        responseHandler: suspend (GetPushRules.Response) -> GetPushRules.Response,
        forceJson: Boolean,
        client: MatrixApiClient,
        responseSerializer: KSerializer<GetPushRules.Response>?,
    ): GetPushRules.Response {
        val result = when {
            forceJson -> client.json.decodeFromString(responseSerializer ?: GetPushRules.Response.serializer(), response.bodyAsText())
            responseSerializer == null -> response.body<GetPushRules.Response>()
            else -> client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
        return responseHandler(result)
    }

    /**
     * Identity handler passed by getPushers.
     */
    internal val pushersResponseHandler: suspend (GetPushers.Response) -> GetPushers.Response = { it }

    /**
     * Same decoding choice, for GetPushers.Response.
     */
    internal suspend fun handlePushersResponse(
        response: HttpResponse,
        responseHandler: suspend (GetPushers.Response) -> GetPushers.Response,
        forceJson: Boolean,
        client: MatrixApiClient,
        responseSerializer: KSerializer<GetPushers.Response>?,
    ): GetPushers.Response {
        val result = when {
            forceJson -> client.json.decodeFromString(responseSerializer ?: GetPushers.Response.serializer(), response.bodyAsText())
            responseSerializer == null -> response.body<GetPushers.Response>()
            else -> client.json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        }
        return responseHandler(result)
    }

    // Response handler that hands the decoded Unit response back unchanged.
    private val passThrough: suspend (Unit) -> Unit = { it }

    /**
     * Used by setPushRule, setPushRuleEnabled, deletePushRule, setPushRuleActions and setPushers.
     * Every one of them passes forceJson false and no serializer, so the reply takes the
     * bodyNullable(typeInfo<Unit>()) branch before the handler is called.
     */
    class EmptyResponseDecoder(
        private val responseHandler: suspend (Unit) -> Unit,
        private val forceJson: Boolean,
        private val client: MatrixApiClient,
        private val responseSerializer: KSerializer<Unit>?,
    ) : suspend (HttpResponse) -> Unit {
        override suspend operator fun invoke(
            httpResponse: HttpResponse,
        ): Unit {
            // forceJson decodes the plain body text with the client's Json instance
            val responseContent = if (forceJson) {
                // With forceJson set and no serializer, Unit.serializer() reads the text.
                client.json.decodeFromString(
                    responseSerializer ?: Unit.serializer(),
                    httpResponse.bodyAsText()
                )
            } else if (responseSerializer == null) httpResponse.call.bodyNullable(
                typeInfo<Unit>()
            ) as Unit else client.json.decodeFromJsonElement(
                responseSerializer,
                httpResponse.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement
            )
            // The handler's result becomes the decode step's result.
            return responseHandler(responseContent)
        }
    }

    /**
     * Unit identity, used as the handler by setPushRule and setPushRuleEnabled.
     */
    class EmptyResponseIdentity : suspend (Unit) -> Unit {
        override suspend operator fun invoke(responseContent: Unit): Unit
            = responseContent
    }
}
