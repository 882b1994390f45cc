/*
 * Holds a parsed certification request, built either from a CertificationRequest or from encoded
 * bytes, and compares and hashes by that request. Byte input is decoded with
 * Primitive.fromByteArray and CertificationRequest.getInstance. A null result, ClassCastException
 * or IllegalArgumentException all surface as MalformedDataException, an IOException, so callers
 * handle one checked type.
 */
package crypto;

import java.io.IOException;
import java.util.Objects;

import encoding.Primitive;
import pkcs.CertificationRequest;

/**
 * 证书请求
 */
public class CertificationRequestHolder {
    private CertificationRequest request;

    public CertificationRequestHolder(CertificationRequest request) {
        // A null request fails here with NullPointerException, so getRequest, equals and hashCode
        // work on a non-null request.
        Objects.requireNonNull(request, "certificationRequest cannot be null");

        this.request = request;
    }

    public CertificationRequestHolder(byte[] request) throws IOException {
        this(parse(request));
    }

    private static CertificationRequest parse(byte[] certificateRequest) throws IOException {
        try {
            CertificationRequest request = CertificationRequest.getInstance(Primitive.fromByteArray(certificateRequest));
            if (request != null) {
                return request;
            }
            throw new MalformedDataException("empty data passed to constructor");
        } catch (ClassCastException ex) {
            throw new MalformedDataException("malformed data: " + ex.getMessage(), ex);
        } catch (IllegalArgumentException ex) {
            throw new MalformedDataException("malformed data: " + ex.getMessage(), ex);
        }
    }

    public CertificationRequest getRequest() {
        return request;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CertificationRequestHolder)) {
            return false;
        }
        CertificationRequestHolder other = (CertificationRequestHolder) obj;
        return getRequest().equals(other.getRequest());
    }

    @Override
    public int hashCode() {
        return getRequest().hashCode();
    }
}
