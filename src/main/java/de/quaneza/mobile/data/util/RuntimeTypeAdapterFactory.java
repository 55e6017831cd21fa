package de.quaneza.mobile.data.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adapts values whose runtime type may differ from their declaration type. This
 * is necessary when a field's type is not the same type that GSON should create
 * when deserializing that field. For example, consider these types:
 * <pre>{@code
 *   abstract class Shape {
 *     int x;
 *     int y;
 *   }
 *   class Circle extends Shape {
 *     int radius;
 *   }
 *   class Rectangle extends Shape {
 *     int width;
 *     int height;
 *   }
 *   class Diamond extends Shape {
 *     int width;
 *     int height;
 *   }
 *   class Drawing {
 *     Shape bottomShape;
 *     Shape topShape;
 *   }
 * }</pre>
 * <p>Without additional type information, the serialized JSON is ambiguous. Is
 * the bottom shape in this drawing a rectangle or a diamond?
 * <pre>{@code
 *   {
 *     "bottomShape": {
 *       "width": 10,
 *       "height": 5,
 *       "x": 0,
 *       "y": 0
 *     },
 *     "topShape": {
 *       "radius": 2,
 *       "x": 4,
 *       "y": 1
 *     }
 *   }
 * }</pre>
 * This class addresses this problem by adding type information to the
 * serialized JSON and honoring that type information when the JSON is
 * deserialized:
 * <pre>{@code
 *   {
 *     "bottomShape": {
 *       "type": "Diamond",
 *       "width": 10,
 *       "height": 5,
 *       "x": 0,
 *       "y": 0
 *     },
 *     "topShape": {
 *       "type": "Circle",
 *       "radius": 2,
 *       "x": 4,
 *       "y": 1
 *     }
 *   }
 * }</pre>
 * Both the type field name ({@code "type"}) and the type labels ({@code
 * "Rectangle"}) are configurable.
 * <p/>
 * <h3>Registering Types</h3>
 * Create a {@code RuntimeTypeAdapterFactory} by passing the base type and type field
 * name to the {@link #ofWithFieldName} factory method. If you use {@link #of} without
 * a type field name, {@code "type"} will be used.
 * <pre>{@code
 *   RuntimeTypeAdapterFactory<Shape> shapeAdapterFactory
 *       = RuntimeTypeAdapterFactory.ofWithFieldName(Shape.class, "type");
 * }</pre>
 * Finally, register all of the subtypes.
 * <pre>{@code
 *   shapeAdapterFactory.registerLabeledSubtype(Rectangle.class, "Rectangle");
 *   shapeAdapterFactory.registerLabeledSubtype(Circle.class, "Circle");
 *   shapeAdapterFactory.registerLabeledSubtype(Diamond.class, "Diamond");
 * }</pre>
 * Register the factory with {@link GsonBuilder#registerTypeAdapterFactory} and
 * then serialize and deserialize as usual.
 * <pre>{@code
 *   Gson gson = new GsonBuilder()
 *       .registerTypeAdapterFactory(shapeAdapterFactory)
 *       .create();
 * }</pre>
 * If a subtype is not registered, serializing it fails.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    /**
     * Only instances whose type matches this exactly are handled by this factory.
     */
    private final Class<?> baseType;
    private final String typeFieldName;
    /**
     * The two maps always hold the same pairs in both directions; registration rejects a repeated
     * type or label, so both stay one-to-one.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();
    private final boolean maintainType;

    /**
     * Null means an unknown label fails when reading. Once set, it cannot be replaced.
     */
    private Class<?> fallbackSubtype = null;

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName, boolean maintainType) {
        // Both are required because every read and write depends on them.
        if (typeFieldName == null || baseType == null) {
            throw new NullPointerException();
        }
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
        this.maintainType = maintainType;
    }

    /**
     * @param baseType The super type
     * @param <T> The base type
     * @return A new instance
     */
    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        // Uses "type" as the field name and removes or adds it in the JSON.
        return new RuntimeTypeAdapterFactory<>(baseType, "type", false);
    }

    /**
     * @param baseType The super type
     * @param typeFieldName The field that differentiates
     * @param <T> The base type
     * @return A new instance
     */
    public static <T> RuntimeTypeAdapterFactory<T> ofWithFieldName(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName, false);
    }

    /**
     * Creates a new runtime type adapter for {@code baseType} using {@code typeFieldName} as the type
     * field name. With {@code maintainType} the type field is kept in the JSON instead of being removed or added.
     */
    public static <T> RuntimeTypeAdapterFactory<T> ofWithFieldNameAndMaintainType(Class<T> baseType, String typeFieldName, boolean maintainType) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName, maintainType);
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Returning null tells Gson to try other factories for any type that is not baseType.
        if (type.getRawType() != baseType) {
            return null;
        }

        // Delegates come from the registrations present when create runs. Subtypes registered
        // later are not seen by adapters that already exist.
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so a subtype is not wrapped by this adapter a
            // second time.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                // The whole element is parsed into a tree first, because the label field can
                // appear anywhere among the fields. A non-object element makes getAsJsonObject
                // throw.
                JsonElement jsonElement = Streams.parse(in);
                JsonElement labelJsonElement;
                // With maintainType the label stays in the object for the subtype to read.
                // Otherwise it is removed so the subtype adapter never sees it.
                if (maintainType) {
                    labelJsonElement = jsonElement.getAsJsonObject().get(typeFieldName);
                } else {
                    labelJsonElement = jsonElement.getAsJsonObject().remove(typeFieldName);
                }

                if (labelJsonElement == null) {
                    throw new JsonParseException("cannot deserialize " + baseType
                            + " because it does not define a field named " + typeFieldName);
                }
                String label = labelJsonElement.getAsString();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>)labelToDelegate.get(label);
                // An unknown label uses the fallback. Its delegate is looked up again on every
                // read and is not cached.
                if (delegate == null && fallbackSubtype != null && label != null) {
                    delegate = (TypeAdapter<R>) gson.getDelegateAdapter(RuntimeTypeAdapterFactory.this, TypeToken.get(fallbackSubtype));
                } else if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named "
                            + label + "; did you forget to register a subtype?");
                }
                // Reads the tree as it now stands, with the label field kept or removed as decided
                // above.
                return delegate.fromJsonTree(jsonElement);
            }

            @Override public void write(JsonWriter out, R value) throws IOException {
                // Lookup uses the exact runtime class, so a subclass of a registered subtype is
                // not found and fails below.
                Class<?> srcType = value.getClass();
                String label = subtypeToLabel.get(srcType);
                @SuppressWarnings("unchecked") // registration requires that subtype extends T
                TypeAdapter<R> delegate = (TypeAdapter<R>)subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + "; did you forget to register a subtype?");
                }
                JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();

                // The delegate output is written unchanged and no label is added, so the subtype
                // must carry the type field itself.
                if (maintainType) {
                    Streams.write(jsonObject, out);
                    return;
                }

                // A new object puts the type field first, followed by the subtype's own fields in
                // their original order.
                JsonObject clone = new JsonObject();

                // The type field and a subtype field of the same name would collide, so this case
                // is rejected.
                if (jsonObject.has(typeFieldName)) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + " because it already defines a field named " + typeFieldName);
                }
                clone.add(typeFieldName, new JsonPrimitive(label));

                for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
                    clone.add(e.getKey(), e.getValue());
                }
                Streams.write(clone, out);
            }
        }.nullSafe();
    }

    /**
     * Set fallback subtype, which will be used if the subtype hasn't been registered but
     * you want to be tolerant of it.
     * The subtype needs to be registered for serializing to work.
     * @param subtype the fallback subtype
     * @return The current modified instance
     */
    public RuntimeTypeAdapterFactory<T> withFallback(Class<? extends T> subtype) {
        // It can only be set once. Reading needs no registration of the fallback, but writing it
        // still does.
        if (this.fallbackSubtype != null) {
            throw new IllegalStateException("Fallback is already set!");
        }
        this.fallbackSubtype = subtype;
        return this;
    }

    /**
     * Registers {@code type} identified by its {@link Class#getSimpleName simple
     * name}. Labels are case sensitive.
     *
     * @return this {@code this}.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type) {
        // Two classes with the same simple name in different packages get the same label, so the
        // second registration throws.
        return registerLabeledSubtype(type, type.getSimpleName());
    }

    /**
     * Registers {@code type} identified by {@code label}. Labels are case sensitive.
     *
     * @throws IllegalArgumentException if either {@code type} or {@code label}
     *     have already been registered on this type adapter.
     *
     * @return this {@code this}.
     */
    public RuntimeTypeAdapterFactory<T> registerLabeledSubtype(Class<? extends T> type, String label) {
        // A null type or label is rejected before either map is changed.
        if (type == null || label == null) {
            throw new NullPointerException();
        }
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }
}
