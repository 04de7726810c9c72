/*
 * Builds JSON mappers that can handle OffsetDateTime. A Gson instance is exposed as a Spring bean,
 * and a Jackson ObjectMapper is created on request.
 */
package de.selsavel.server.connect.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.OffsetDateTime;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class JsonParserBuilder {

   private JsonParserBuilder(){}

    /**
     * Writes an OffsetDateTime as the text from its toString and reads it back with
     * OffsetDateTime.parse, so a value round trips as the same ISO text. The deserializer and
     * serializer are registered separately for the same type.
     */
    @Bean
    public Gson controlMessageParser() {
        return
                new GsonBuilder().
                        registerTypeAdapter(
                                OffsetDateTime.class,
                                (JsonDeserializer<OffsetDateTime>) (json, typeOfT, context) ->
                                        OffsetDateTime.parse(json.getAsString())).
                        registerTypeAdapter(
                                OffsetDateTime.class,
                                (JsonSerializer<OffsetDateTime>) (time, type, context) ->
                                        new JsonPrimitive(time.toString())).
                        create();
    }

    //Jackson mapper with Java time support
    public ObjectMapper controlMessageParserJackson(){
        // Not a bean, so every call creates and configures a new mapper; callers that need a
        // shared instance must keep their own.
        return new ObjectMapper().
                registerModule(new JavaTimeModule());

    }

}
