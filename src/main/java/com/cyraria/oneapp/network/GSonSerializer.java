/*
 * Builds Gson instances that carry three custom adapters. Byte arrays are written as Base64
 * strings with no line breaks. Date is read from epoch-millisecond digits or day/month/year text,
 * and written as ISO-8601 with milliseconds and zone offset. Joda LocalDate is written as
 * yyyy-MM-dd and read from that form or from epoch milliseconds. A builder made once with HTML
 * escaping on backs createInstance, and createBuilder hands out a fresh builder for callers that
 * want escaping off or more settings.
 */
package com.cyraria.oneapp.network;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Handles pre-configured serialization and deserialization using Gson.
 */
public class GSonSerializer{

    /**
     * Assigned once in the static block at the end of the class, which runs during class
     * initialization, so createInstance never sees it unset.
     */
    private static final GsonBuilder gsonBuilder;
    /**
     * Used by LocalDateAdapter both to parse and to format, so a LocalDate it writes reads back
     * through the same pattern.
     */
    public static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The JSON value must be a string; malformed Base64 text makes Android's decoder throw
            // IllegalArgumentException.
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }
    }

    private static class NetDateTimeAdapter3 extends TypeAdapter<Date> {

        @Override
        public Date read(JsonReader in) throws IOException {
            // The null token must be consumed with nextNull so the reader moves past it before
            // null is returned.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String dateString = in.nextString();
            Date date = null;
            // An empty string yields a null Date rather than a parse error.
            if (!TextUtils.isEmpty(dateString)) {
                try {
                    // For example, the string "86400000" becomes a Date 86,400,000 ms after the
                    // epoch; any non-digit text falls through to the day/month/year parse.
                    long l = Long.parseLong(dateString);//Numeric values are epoch milliseconds.
                    date = new Date(l);
                } catch (NumberFormatException e) {
                    try {
                        date = DateUtils.parseDate(dateString, "dd/MM/yyyy");
                    } catch (ParseException err) {
                        // A text that fits neither form is reported to Gson as an IOException
                        // wrapping the ParseException.
                        throw new IOException(err);
                    }
                }
            }
            return date;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if(value == null){
                out.nullValue();
                return;
            }
            out.value(toISO8601Format(value));
        }
    }

    public static String toISO8601Format(Date date){
        // ZZ prints the offset with a colon, e.g. +02:00, and the device's default zone is used,
        // so one instant gives different text on devices set to different zones.
        return DateFormatUtils.format(date, "yyyy-MM-dd'T'HH:mm:ss.SSSZZ", TimeZone.getDefault());
    }

    private static class NetDateTimeAdapter2 extends TypeAdapter<Date> {

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String dateString = in.nextString();
            Date date = null;
            if (!TextUtils.isEmpty(dateString)) {
                try {
                    date = DateUtils.parseDate(dateString, "yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
                } catch (ParseException e) {
                    throw new IOException(e);
                }
            }
            return date;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if(value == null){
                out.nullValue();
                return;
            }
            out.value(toISO8601Format(value));
        }
    }

    private static class LocalDateAdapter extends TypeAdapter<LocalDate> {
        @Override
        public LocalDate read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String dateString = in.nextString();
            LocalDate date = null;
            if (!TextUtils.isEmpty(dateString)) {
                try {
                    // Joda's LocalDate(long) takes the calendar day of that instant in the default
                    // zone.
                    long l = Long.parseLong(dateString);//Numeric values are epoch milliseconds.
                    date = new LocalDate(l);
                } catch (NumberFormatException e) {
                    // Text that does not match yyyy-MM-dd makes Joda throw
                    // IllegalArgumentException, which, unlike in the Date adapter, is not wrapped
                    // in an IOException.
                    date = LocalDate.parse(dateString, dateFormatter);
                }
            }
            return date;
        }

        @Override
        public void write(JsonWriter out, LocalDate value) throws IOException {
            if(value == null){
                out.nullValue();
                return;
            }
            out.value(value.toString(dateFormatter));
        }
    }

    public static Gson createInstance(){
        return gsonBuilder.create();
    }

    /**
     * Each call returns a new builder, so settings a caller adds do not leak into the shared
     * builder or other callers. Gson escapes characters such as < and > as unicode escapes by
     * default; passing true keeps them literal.
     */
    public static GsonBuilder createBuilder(boolean disableHTMLEscaping){
        GsonBuilder gb = new GsonBuilder();
        if(disableHTMLEscaping)
            gb.disableHtmlEscaping();
        gb.registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter());
        // registerTypeAdapter matches the exact type, so subclasses of Date are not handled by
        // this adapter.
        gb.registerTypeAdapter(Date.class, new NetDateTimeAdapter3());
        gb.registerTypeAdapter(LocalDate.class, new LocalDateAdapter());
        return gb;
    }

    static{
        gsonBuilder = createBuilder(false);
    }
}
