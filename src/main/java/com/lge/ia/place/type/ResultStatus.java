/*
 * Carries an operation outcome between processes: a success flag, a Cause and a text. Success is
 * one shared instance; each failure is built per call, with the text defaulting to the cause name.
 * equals and hashCode ignore the text. Cause parcels itself as its ordinal, so the order of its
 * constants is part of the format.
 */
package com.lge.ia.place.type;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultStatus implements Parcelable {

  public enum Cause implements Parcelable {
    NONE,
    UNINITIALIZED,
    UNEXPECTED_ARGUMENT,
    SERVER_INTERNAL_ERROR,
    NETWORK_DISCONNECTED,
    AUTHORIZATION_FAIL,
    NOT_IMPLEMENTED,
    DATABASE_FAIL;

    /**
     * Cached once so the creator can map an ordinal back to a constant without copying the array
     * on every read.
     */
    private static final Cause[] values = Cause.values();

    @Override
    public int describeContents() {
      return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Only the ordinal is written, so reordering or inserting constants changes what existing
      // parcels decode to.
      dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<Cause> CREATOR = new Parcelable.Creator<Cause>() {

      @Override
      public Cause createFromParcel(Parcel in) {
        return values[in.readInt()];
      }


      @Override
      public Cause[] newArray(int size) {
        return new Cause[size];
      }

    };
  };


  /**
   * Shared by every ofSuccess call; it has no setters, so sharing it is harmless.
   */
  private static final ResultStatus successResult =
      new ResultStatus(true, Cause.NONE, "Success");

  public static ResultStatus ofSuccess() {
    return successResult;
  }


  public static ResultStatus ofFail(Cause cause) {
    // The text defaults to the constant name, for example "NETWORK_DISCONNECTED".
    return new ResultStatus(false, cause, cause.name());
  }


  public static ResultStatus ofFail(Cause cause, String causeString) {
    return new ResultStatus(false, cause, causeString);
  }


  private boolean success;
  private Cause cause;
  private String causeString;

  private ResultStatus(boolean isSuccess, Cause cause, String causeString) {
    this.success = isSuccess;
    this.cause = cause;
    this.causeString = causeString;
  }


  public boolean isSuccess() {
    return success;
  }


  public Cause getCause() {
    return cause;
  }


  public String causeString() {
    return causeString;
  }


  @Override
  public String toString() {
    return String.format("%s - %s(%s)", success? "SUCCESS" : "FAIL", cause.name(), causeString);
  }


  @Override
  public boolean equals(Object o) {
    if (o instanceof ResultStatus) {
      ResultStatus rs = (ResultStatus) o;
      if (rs.success == success && rs.cause == cause) {
        return true;
      }
    }
    return false;
  }


  @Override
  public int hashCode() {
    // Uses the same two fields as equals, which keeps equal objects hashing alike.
    return 31 * (success ? 1 : 0) + (cause == null ? 0 : cause.hashCode());
  }


  //
  // Parcelable
  //
  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The flag travels as a string and is read back with Boolean.valueOf; this order must match
    // createFromParcel.
    dest.writeString(Boolean.toString(success));
    dest.writeParcelable(cause, flags);
    dest.writeString(causeString);
  }

  public static final Parcelable.Creator<ResultStatus> CREATOR = new Parcelable.Creator<ResultStatus>() {

    @Override
    public ResultStatus createFromParcel(Parcel in) {
      return new ResultStatus(Boolean.valueOf(in.readString()),
          (Cause)in.readParcelable(Cause.class.getClassLoader()),
          in.readString());
    }


    @Override
    public ResultStatus[] newArray(int size) {
      return new ResultStatus[size];
    }

  };
}
