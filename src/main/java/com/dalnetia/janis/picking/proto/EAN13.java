/*
 * Immutable protobuf message for one product keyed by an EAN-13 number held as a 64-bit integer,
 * with its Wire Builder and ProtoAdapter. The adapter reads fields 1 to 4 into a Builder, whose
 * build() insists on EAN. It writes them back followed by unknown fields carried over from the
 * input. equals and hashCode take those unknown bytes into account as well as the four fields.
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

public final class EAN13 extends Message<EAN13, EAN13.Builder> {
  /**
   * Shared adapter behind encode and decode. Tags 1 to 4 must stay aligned with the schema the
   * data was written with.
   */
  public static final ProtoAdapter<EAN13> ADAPTER = new ProtoAdapter_EAN13();

  private static final long serialVersionUID = 0L;

  public static final Long DEFAULT_EAN = 0L;

  public static final Double DEFAULT_PRICE = 0D;

  public static final String DEFAULT_MU = "";

  public static final String DEFAULT_NAME = "";

  /**
   * EAN 13 chain
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
      label = WireField.Label.REQUIRED
  )
  public final Long EAN;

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

  public EAN13(Long EAN, Double price, String mu, String name) {
    this(EAN, price, mu, name, ByteString.EMPTY);
  }

  /**
   * A null EAN is accepted here but not by Builder.build(). equals and hashCode call EAN directly,
   * so it must be non-null.
   */
  public EAN13(Long EAN, Double price, String mu, String name, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.EAN = EAN;
    this.price = price;
    this.mu = mu;
    this.name = name;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.EAN = EAN;
    builder.price = price;
    builder.mu = mu;
    builder.name = name;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof EAN13)) return false;
    EAN13 o = (EAN13) other;
    // EAN is a boxed Long, so Long.equals compares values, not identity.
    return unknownFields().equals(o.unknownFields())
        && EAN.equals(o.EAN)
        && Internal.equals(price, o.price)
        && Internal.equals(mu, o.mu)
        && Internal.equals(name, o.name);
  }

  @Override
  public int hashCode() {
    // Cached in Message's hashCode field, where 0 marks it unset; a real hash of 0 is recomputed
    // on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + EAN.hashCode();
      result = result * 37 + (price != null ? price.hashCode() : 0);
      result = result * 37 + (mu != null ? mu.hashCode() : 0);
      result = result * 37 + (name != null ? name.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    // Every part carries a leading ", " and EAN always comes first, so swapping those two
    // characters for the prefix gives, for example, EAN13{EAN=1234567890128, name=Milk}.
    StringBuilder builder = new StringBuilder();
    builder.append(", EAN=").append(EAN);
    if (price != null) builder.append(", price=").append(price);
    if (mu != null) builder.append(", mu=").append(mu);
    if (name != null) builder.append(", name=").append(name);
    return builder.replace(0, 2, "EAN13{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<EAN13, Builder> {
    public Long EAN;

    public Double price;

    public String mu;

    public String name;

    public Builder() {
    }

    /**
     * EAN 13 chain
     */
    public Builder EAN(Long EAN) {
      this.EAN = EAN;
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
    public EAN13 build() {
      // Input lacking tag 1 ends up here and throws instead of yielding an EAN13 with no number.
      if (EAN == null) {
        throw Internal.missingRequiredFields(EAN, "EAN");
      }
      return new EAN13(EAN, price, mu, name, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_EAN13 extends ProtoAdapter<EAN13> {
    public ProtoAdapter_EAN13() {
      super(FieldEncoding.LENGTH_DELIMITED, EAN13.class);
    }

    @Override
    public int encodedSize(EAN13 value) {
      // INT64 is a varint. 1234567890128 has 41 significant bits, so it takes 6 bytes plus 1 tag
      // byte, 7 in all. A negative value always takes 10 bytes, and null fields add 0.
      return ProtoAdapter.INT64.encodedSizeWithTag(1, value.EAN)
          + ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.price)
          + ProtoAdapter.STRING.encodedSizeWithTag(3, value.mu)
          + ProtoAdapter.STRING.encodedSizeWithTag(4, value.name)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, EAN13 value) throws IOException {
      ProtoAdapter.INT64.encodeWithTag(writer, 1, value.EAN);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.price);
      ProtoAdapter.STRING.encodeWithTag(writer, 3, value.mu);
      ProtoAdapter.STRING.encodeWithTag(writer, 4, value.name);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public EAN13 decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // The loop ends when nextTag returns -1, and a tag seen twice keeps its last value.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.EAN(ProtoAdapter.INT64.decode(reader)); break;
          case 2: builder.price(ProtoAdapter.DOUBLE.decode(reader)); break;
          case 3: builder.mu(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.name(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            // Unrecognised tags are decoded by wire type and stored as unknown fields, so they
            // survive re-encoding.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public EAN13 redact(EAN13 value) {
      // With no field marked redacted, this only strips unknown fields.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
