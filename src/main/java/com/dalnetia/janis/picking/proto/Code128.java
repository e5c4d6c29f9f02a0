/*
 * Immutable protobuf message for one product identified by a Code 128 string, with its Wire
 * Builder and ProtoAdapter. Decoding reads tagged fields into a Builder, whose build() demands the
 * code field. Encoding writes fields 1 to 4 and then any unknown fields kept from the input, so a
 * decode followed by an encode keeps data this class does not model. Equality and hashing cover
 * the four fields plus those unknown bytes.
 */
package com.dalnetia.janis.picking.proto;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

public final class Code128 extends Message<Code128, Code128.Builder> {
  /**
   * Single shared adapter behind encode and decode. Its tag numbers must match the schema, or
   * stored data would be read into the wrong fields.
   */
  public static final ProtoAdapter<Code128> ADAPTER = new ProtoAdapter_Code128();

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CODE = "";

  public static final Double DEFAULT_PRICE = 0D;

  public static final String DEFAULT_MU = "";

  public static final String DEFAULT_NAME = "";

  /**
   * Code 128 chain
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REQUIRED
  )
  public final String code;

  /**
   * Product price
   */
  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
  )
  public final Double price;

  /**
   * Product measurement unit
   */
  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String mu;

  /**
   * Product name
   */
  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String name;

  public Code128(String code, Double price, String mu, String name) {
    this(code, price, mu, name, ByteString.EMPTY);
  }

  /**
   * Unlike Builder.build(), this constructor accepts a null code. equals and hashCode dereference
   * code, so callers must pass a non-null value.
   */
  public Code128(String code, Double price, String mu, String name, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.code = code;
    this.price = price;
    this.mu = mu;
    this.name = name;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.code = code;
    builder.price = price;
    builder.mu = mu;
    builder.name = name;
    // Copies the unknown bytes too, so a rebuilt message keeps them.
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Code128)) return false;
    Code128 o = (Code128) other;
    // code is compared directly because it is required; the optional fields go through the
    // null-tolerant Internal.equals.
    return unknownFields().equals(o.unknownFields())
        && code.equals(o.code)
        && Internal.equals(price, o.price)
        && Internal.equals(mu, o.mu)
        && Internal.equals(name, o.name);
  }

  @Override
  public int hashCode() {
    // hashCode is the cache field inherited from Message, and 0 means not yet computed. A value
    // that truly hashes to 0 is therefore recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + code.hashCode();
      result = result * 37 + (price != null ? price.hashCode() : 0);
      result = result * 37 + (mu != null ? mu.hashCode() : 0);
      result = result * 37 + (name != null ? name.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    // Each part starts with ", " and code is always written first, so replacing the first two
    // characters gives the prefix. For example, code A1 and price 2.5 give Code128{code=A1,
    // price=2.5}.
    StringBuilder builder = new StringBuilder();
    builder.append(", code=").append(code);
    if (price != null) builder.append(", price=").append(price);
    if (mu != null) builder.append(", mu=").append(mu);
    if (name != null) builder.append(", name=").append(name);
    return builder.replace(0, 2, "Code128{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<Code128, Builder> {
    public String code;

    public Double price;

    public String mu;

    public String name;

    public Builder() {
    }

    /**
     * Code 128 chain
     */
    public Builder code(String code) {
      this.code = code;
      return this;
    }

    /**
     * Product price
     */
    public Builder price(Double price) {
      this.price = price;
      return this;
    }

    /**
     * Product measurement unit
     */
    public Builder mu(String mu) {
      this.mu = mu;
      return this;
    }

    /**
     * Product name
     */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    @Override
    public Code128 build() {
      // Input without tag 1 fails here instead of producing a Code128 with a null code.
      if (code == null) {
        throw Internal.missingRequiredFields(code, "code");
      }
      return new Code128(code, price, mu, name, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_Code128 extends ProtoAdapter<Code128> {
    public ProtoAdapter_Code128() {
      super(FieldEncoding.LENGTH_DELIMITED, Code128.class);
    }

    @Override
    public int encodedSize(Code128 value) {
      // A null field adds 0. Code "A1" costs 1 tag byte + 1 length byte + 2 bytes = 4, and price
      // 2.5 costs 1 tag byte + 8 fixed bytes = 9, for 13 in total.
      return ProtoAdapter.STRING.encodedSizeWithTag(1, value.code)
          + ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.price)
          + ProtoAdapter.STRING.encodedSizeWithTag(3, value.mu)
          + ProtoAdapter.STRING.encodedSizeWithTag(4, value.name)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, Code128 value) throws IOException {
      ProtoAdapter.STRING.encodeWithTag(writer, 1, value.code);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.price);
      ProtoAdapter.STRING.encodeWithTag(writer, 3, value.mu);
      ProtoAdapter.STRING.encodeWithTag(writer, 4, value.name);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public Code128 decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message. Fields may arrive in any order, and a
      // repeated tag overwrites the earlier value.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.code(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.price(ProtoAdapter.DOUBLE.decode(reader)); break;
          case 3: builder.mu(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.name(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            // Unknown tags are read as raw values by their wire type and kept rather than dropped.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      // Closes the scope opened by beginMessage before the required-field check in build().
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public Code128 redact(Code128 value) {
      // No field is marked redacted, so only the unknown fields are removed.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
