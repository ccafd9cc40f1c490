/*
 * Starts the validator in this JVM through Main.main, then joins the cluster as a second Vert.x
 * node using the Hazelcast settings in cluster.yaml. Requests go over the event bus to
 * "sign.validator". startNodes blocks until the caller node is up and the validator answers a
 * ping. send turns each callback reply into a blocking result the tests can assert on. A ping
 * yields "pong", and PDF bytes yield a "signatures" array, or false plus an "error" message.
 */
package com.alsalor.digitalsign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Arranca el nodo con Main y le pregunta desde un segundo nodo del cluster
 */
class SignatureValidatorTest {

    /**
     * Node that only sends requests; it is shared by all tests and closed after them.
     */
    static Vertx caller;

    @BeforeAll
    static void startNodes() throws Exception {
        Main.main(new String[0]);
        CompletableFuture<Vertx> started = new CompletableFuture<>();
        VertxOptions options = new VertxOptions()
                .setClusterManager(new HazelcastClusterManager(new FileSystemYamlConfig("cluster.yaml")));
        // The clustered start is asynchronous, so its callback completes a future that the next
        // line waits on for up to two minutes.
        Vertx.clusteredVertx(options, res -> {
            if (res.succeeded()) {
                started.complete(res.result());
            } else {
                started.completeExceptionally(res.cause());
            }
        });
        caller = started.get(2, TimeUnit.MINUTES);
        // Espero a que el validador este desplegado
        for (int i = 0;; i++) {
            // Until the validator's consumer is registered the request fails and get throws
            // ExecutionException. It is retried once per second, and after 61 failed attempts (i
            // from 0 to 60) the last failure is rethrown.
            try {
                send(new JsonObject().put("ping", true));
                return;
            } catch (ExecutionException ex) {
                if (i == 60) {
                    throw ex;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterAll
    static void stop() {
        caller.close();
    }

    static JsonObject send(JsonObject body) throws Exception {
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        // A failed request, such as no handler or a timeout, completes the future exceptionally.
        // get then throws ExecutionException, which is what the startup loop catches.
        caller.eventBus().<JsonObject>request("sign.validator", body, res -> {
            if (res.succeeded()) {
                reply.complete(res.result().body());
            } else {
                reply.completeExceptionally(res.cause());
            }
        });
        return reply.get(40, TimeUnit.SECONDS);
    }

    @Test
    void ping() throws Exception {
        assertEquals(";D", send(new JsonObject().put("ping", true)).getString("pong"));
    }

    @Test
    void signaturesOfPdf() throws Exception {
        JsonArray signatures = send(new JsonObject().put("bytes", SignedPdfs.signedTwice()))
                .getJsonArray("signatures");
        assertEquals(2, signatures.size());
        JsonObject first = signatures.getJsonObject(0);
        assertEquals("Signature", first.getString("field"));
        assertEquals("12345678Z", first.getString("subjectSerialNumber"));
        assertEquals("ANA GARCIA", first.getString("subjectCN"));
        assertEquals(first.getString("issuer"), first.getString("subject"));
        // Exactly seven keys, matching the seven fields of a Signature.
        assertEquals(7, first.size());
        assertEquals("LUIS PEREZ", signatures.getJsonObject(1).getString("subjectCN"));
    }

    @Test
    void bytesThatAreNoPdf() throws Exception {
        JsonObject reply = send(new JsonObject().put("bytes", "no soy un pdf".getBytes()));
        // On a parse failure "signatures" holds false instead of an array, and "error" carries the
        // parser's message.
        assertFalse(reply.getBoolean("signatures"));
        assertEquals("PDF header not found.", reply.getString("error"));

        // The first 600 bytes keep the PDF header but cut off the trailer at the end, so the
        // reported error changes.
        reply = send(new JsonObject().put("bytes", Arrays.copyOf(SignedPdfs.signedTwice(), 600)));
        assertFalse(reply.getBoolean("signatures"));
        assertEquals("Trailer not found.", reply.getString("error"));
    }
}
