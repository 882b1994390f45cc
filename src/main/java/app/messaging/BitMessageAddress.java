package app.messaging;

/**
 * The full XMPP address of one endpoint of an account, "user@domain/resource". The resource is
 * written by buildAddress: one letter for the endpoint type ('S' server, 'C' client), the endpoint
 * id and a closing '#', e.g. "CBit12345#". The body is the whole resource, the node the bare
 * "user@domain" part, and the label the presence status text of the endpoint. A resource not in
 * this form has no type and an empty id.
 */
public class BitMessageAddress {

    public enum EndpointType {
        SERVER('S'),
        CLIENT('C');

        private final char code;

        EndpointType(char code) {
            this.code = code;
        }

        public char getCode() {
            return code;
        }

        static EndpointType fromCode(char c) {
            for (EndpointType t : values()) {
                if (t.code == c) return t;
            }
            return null;
        }
    }

    private final String raw;
    private final String node;
    private final String body;
    private final EndpointType type;
    private final String id;
    private String label;

    public BitMessageAddress(String jid) {
        raw = jid == null ? "" : jid;
        int slash = raw.indexOf('/');
        node = slash >= 0 ? raw.substring(0, slash) : raw;
        body = slash >= 0 ? raw.substring(slash + 1) : "";

        EndpointType t = body.length() > 0 ? EndpointType.fromCode(body.charAt(0)) : null;
        String endpointId = "";
        if (t != null) {
            int end = body.indexOf('#', 1);
            endpointId = end >= 0 ? body.substring(1, end) : "";
        }
        type = endpointId.length() > 0 ? t : null;
        id = type != null ? endpointId : "";
    }

    /**
     * The resource for an endpoint with this id and type, e.g. ("Bit12345", CLIENT) gives
     * "CBit12345#". A '#' or '/' inside the id is left out.
     */
    public static String buildAddress(String id, EndpointType type) {
        String clean = id == null ? "" : id.replace("#", "").replace("/", "").trim();
        return type.getCode() + clean + "#";
    }

    public String getRaw() {
        return raw;
    }

    public String getNode() {
        return node;
    }

    public String getBody() {
        return body;
    }

    public EndpointType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
