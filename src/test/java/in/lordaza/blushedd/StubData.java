package in.lordaza.blushedd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the server's data (stubs/data/data.json) into the Firestore stand-in through its public API,
 * and reads a collection's document ids back for the tests.
 * The JSON: collection name -> { document id -> fields }; a key "/NAME" in a document holds its
 * subcollection NAME in the same shape; {"$date": "2019-10-05T14:30:00Z"} becomes a java.util.Date;
 * whole numbers become Long, other numbers Double, arrays ArrayList, objects maps; a string
 * "file:relative/path" becomes the file:// URI of that file in the project (the placeholder images).
 */
public final class StubData {

    public static final String FILE = "stubs/data/data.json";

    private StubData() {
    }

    /** Empties the store and loads FILE; the data is there when this returns. */
    public static void load() throws IOException {
        FirebaseFirestore.reset();
        try (Reader reader = new InputStreamReader(new FileInputStream(FILE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> collection : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
                putCollection(FirebaseFirestore.getInstance().collection(collection.getKey()),
                        collection.getValue().getAsJsonObject());
        }
    }

    /** The ids of the documents in a collection of the stand-in, sorted. */
    public static List<String> ids(CollectionReference collection) {
        Task<QuerySnapshot> read = collection.get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ids = new ArrayList<>();
        for (DocumentSnapshot document : read.getResult())
            ids.add(document.getId());
        return sorted(ids);
    }

    public static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    private static void putCollection(CollectionReference collection, JsonObject documents) {
        for (Map.Entry<String, JsonElement> document : documents.entrySet()) {
            DocumentReference reference = collection.document(document.getKey());
            Map<String, Object> fields = new HashMap<>();
            for (Map.Entry<String, JsonElement> field : document.getValue().getAsJsonObject().entrySet()) {
                if (field.getKey().startsWith("/"))
                    putCollection(reference.collection(field.getKey().substring(1)), field.getValue().getAsJsonObject());
                else
                    fields.put(field.getKey(), value(field.getValue()));
            }
            reference.set(fields);
        }
    }

    private static Object value(JsonElement element) {
        if (element.isJsonNull())
            return null;
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray())
                list.add(value(item));
            return list;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("$date"))
                return Date.from(Instant.parse(object.get("$date").getAsString()));
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet())
                map.put(entry.getKey(), value(entry.getValue()));
            return map;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        String text = primitive.getAsString();
        if (primitive.isBoolean())
            return primitive.getAsBoolean();
        if (primitive.isNumber())
            return text.matches("-?\\d+") ? (Object) Long.parseLong(text) : (Object) primitive.getAsDouble();
        return text.startsWith("file:") ? "file://" + new File(text.substring(5)).getAbsoluteFile().toURI().getRawPath() : text;
    }
}
