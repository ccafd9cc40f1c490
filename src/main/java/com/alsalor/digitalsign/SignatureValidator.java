/*
 * Serves the event bus address "sign.validator". A body containing "ping" gets a pong reply. Any
 * other body is mapped to SignatureDTO, and its PDF bytes go to SignCont.extractSignature. The
 * reply carries either the signature list or, on an IO or runtime failure, signatures=false plus
 * the error text.
 */
package com.alsalor.digitalsign;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class SignatureValidator extends AbstractVerticle implements Handler<Message<JsonObject>> {

    protected static final Logger logger = LoggerFactory.getLogger(SignatureValidator.class);
    protected EventBus eb;

    @Override
    public void start() {
        eb = vertx.eventBus();
        String address = "sign.validator";
        logger.info("Starting sign validator - address : " + address);
        // Registers this verticle itself as the consumer, so handle runs for every message sent to
        // the address.
        vertx.eventBus().consumer(address, this);
    }

    @Override
    public void handle(Message<JsonObject> e) {
        JsonObject body = e.body();
        if(body.containsKey("ping")){
            e.reply(new JsonObject().put("pong", ";D"));
            return;
        }
        SignatureDTO dto = body.mapTo(SignatureDTO.class);
        try {
            List<Signature> signatures = SignCont.extractSignature(dto.getBytes());

            System.out.println(LocalDateTime.now()
                    .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            e.reply(new JsonObject().put("signatures", signatures));
        } catch (IOException | RuntimeException ex) {
            // String.valueOf turns a null exception message into the text "null".
            e.reply(new JsonObject().put("signatures", false).put("error", String.valueOf(ex.getMessage())));
        }

    }
}
