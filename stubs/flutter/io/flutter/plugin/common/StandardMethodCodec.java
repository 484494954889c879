// Stand-in for the Flutter embedding: the standard codec, in a binary form of its own. Whole
// numbers decode as Integer when they fit in 32 bits, else Long; lists as ArrayList, maps as HashMap.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7, LIST = 12, MAP = 13;

    private interface Writing {
        void write(DataOutputStream out) throws IOException;
    }

    private static ByteBuffer encode(Writing writing) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writing.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    private static DataInputStream reader(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new DataInputStream(new java.io.ByteArrayInputStream(bytes));
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            long number = ((Number) value).longValue();
            // Flutter writes every Long as LONG; here a Long that fits in 32 bits is written as
            // INT, so 5L decodes as Integer 5.
            if (number == (int) number) {
                out.writeByte(INT);
                out.writeInt((int) number);
            } else {
                out.writeByte(LONG);
                out.writeLong(number);
            }
        } else if (value instanceof Double || value instanceof Float) {
            out.writeByte(DOUBLE);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(STRING);
            out.writeInt(utf8.length);
            out.write(utf8);
        } else if (value instanceof List) {
            out.writeByte(LIST);
            out.writeInt(((List<?>) value).size());
            for (Object item : (List<?>) value) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.writeByte(MAP);
            out.writeInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // Flutter's codec also writes byte, int, long and double arrays and BigInteger; here
            // all of them reach this throw.
            throw new IllegalArgumentException("Unsupported value: " + value + " of " + value.getClass());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case NULL: return null;
            case TRUE: return true;
            case FALSE: return false;
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case DOUBLE: return in.readDouble();
            case STRING: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case LIST: {
                int size = in.readInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = in.readInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default: throw new IllegalArgumentException("Message corrupted, type " + type);
        }
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall call) {
        return encode(out -> {
            writeValue(out, call.method);
            writeValue(out, call.arguments);
        });
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        try {
            DataInputStream in = reader(message);
            Object method = readValue(in);
            // Flutter rejects a call whose method isn't a String or that leaves bytes unread; here
            // trailing bytes are ignored, and a method of another non-null type fails this cast.
            return new MethodCall((String) method, readValue(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("Method call corrupted", e);
        }
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(out -> {
            out.writeByte(0);
            writeValue(out, result);
        });
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(out -> {
            out.writeByte(1);
            writeValue(out, errorCode);
            writeValue(out, errorMessage);
            writeValue(out, errorDetails);
        });
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        try {
            DataInputStream in = reader(envelope);
            // Flutter accepts only flag 0 or 1 and rejects leftover bytes; here any flag but 0
            // means an error envelope, and trailing bytes are ignored.
            if (in.readByte() == 0) {
                return readValue(in);
            }
            Object code = readValue(in);
            Object message = readValue(in);
            throw new FlutterException((String) code, (String) message, readValue(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("Envelope corrupted", e);
        }
    }
}
