/*
 * Holds one place record: identity, coordinates, address, visit statistics, flags, roles and
 * categories. It travels between processes through Parcel and is stored as a JSON string. Equality
 * and hashing use uniqueId alone, and merge uses the same id to drop duplicates. writeToParcel and
 * CREATOR must keep the same field order. sort orders a list by straight-line distance from a
 * given Location. isRole matches the HOME and WORK role names without regard to case.
 */
package com.lge.ia.place.type;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.lge.ia.place.util.JSON;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is uniqueId only, so two instances with the same id but different coordinates are equal
 * and collapse into one entry in a HashSet.
 */
public class Place implements Parcelable {

  private static final String TAG = Place.class.getSimpleName();

  /**
   * Role names checked by isHome, isWork and isHomeOrWork; isRole ignores case, so a stored "home"
   * also counts.
   */
  public static final String HOME = "Home";
  public static final String WORK = "Work";

  /**
   * Fields start as empty strings, an empty Address and empty lists, so a default-constructed
   * Place returns non-null values from its getters.
   */
  private String uniqueId = "";
  private String name = "";
  private String alias = "";
  private Address address = new Address();
  private long createdDate = 0L;
  private long lastVisitedDate = 0L;
  private double latitude = 0.0;
  private double longitude = 0.0;
  private boolean isFavorite = false;
  private boolean isFrequentlyVisited = false;
  private int totalVisitCount = 0;
  private int totalStayMinutes = 0;
  /**
   * getRoles hands out this list itself, so callers that add to it change this Place;
   * createFromParcel relies on that to fill it in place.
   */
  private List<String> roles = new ArrayList<String>();
  private List<String> categories = new ArrayList<String>();
  private String originalId = "";
  private boolean isPublic = false;
  /**
   * Default radius when no constructor argument or setter supplies one; the four-argument
   * constructor keeps it.
   */
  private float radius = 30.0f;
  /**
   * The full constructor takes no temporary flag; it is set only through setTemporary, as
   * createFromParcel does after construction.
   */
  private boolean isTemporary = false;

  public Place() {}


  /**
   * Copies through copyAll into this new instance's own lists, so the lists are separate but the
   * Address object is shared with origin.
   */
  public Place(Place origin) {
    copyAll(origin);
  }


  /**
   * All other fields keep their defaults: empty alias and Address, radius 30.0f, no roles or
   * categories.
   */
  public Place(String uniqueId, String name, double latitude, double longitude) {
    this.uniqueId = uniqueId;
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
  }


  /**
   * The address is stored as passed, even null, unlike setAddress, which replaces null with an
   * empty Address. The temporary flag and both lists keep their defaults.
   */
  public Place(String uniqueId, String name, String alias, Address address,
      double latitude, double longitude, long createdDate, long lastVisitedDate,
      boolean isFavorite, boolean isFrequentlyVisited, int totalVisitCount,
      int totalStayMinutes, String originalId, boolean isPublic, float radius) {
    this.uniqueId = uniqueId;
    this.name = name;
    this.alias = alias;
    this.address = address;
    this.latitude = latitude;
    this.longitude = longitude;
    this.createdDate = createdDate;
    this.lastVisitedDate = lastVisitedDate;
    this.isFavorite = isFavorite;
    this.isFrequentlyVisited = isFrequentlyVisited;
    this.totalVisitCount = totalVisitCount;
    this.totalStayMinutes = totalStayMinutes;
    this.originalId = originalId;
    this.isPublic = isPublic;
    this.radius = radius;
  }


  /**
   * Scalars are overwritten, but the address reference is shared with origin.
   */
  public void copyAll(Place origin) {
    uniqueId = origin.getUniqueId();
    name = origin.getName();
    alias = origin.getAlias();
    address = origin.getAddress();
    latitude = origin.getLatitude();
    longitude = origin.getLongitude();
    createdDate = origin.getCreatedDate();
    lastVisitedDate = origin.getLastVisited();
    isFavorite = origin.isFavorite();
    isFrequentlyVisited = origin.isFrequentlyVisited();
    totalVisitCount = origin.getTotalVisitCount();
    totalStayMinutes = origin.getTotalStayMinutes();
    originalId = origin.getOriginalId();
    isPublic = origin.isPublic();
    radius = origin.getRadius();
    isTemporary = origin.isTemporary();
    // Categories and roles are appended to this Place's existing lists, not replaced. For example,
    // own roles [Home] plus origin roles [Work] give [Home, Work].
    categories.addAll(origin.getCategories());
    roles.addAll(origin.getRoles());
  }


  public String getUniqueId() {
    return uniqueId;
  }


  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }


  public String getName() {
    return name;
  }


  public void setName(String name) {
    this.name = name;
  }


  public double getLatitude() {
    return latitude;
  }


  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }


  public double getLongitude() {
    return longitude;
  }


  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }


  public long getCreatedDate() {
    return createdDate;
  }


  public void setCreatedDate(long createdDate) {
    this.createdDate = createdDate;
  }


  public long getLastVisited() {
    return lastVisitedDate;
  }


  public void setLastVisited(long lastVisited) {
    this.lastVisitedDate = lastVisited;
  }


  public int getTotalVisitCount() {
    return totalVisitCount;
  }


  public void setTotalVisitCount(int totalVisitCount) {
    this.totalVisitCount = totalVisitCount;
  }


  public int getTotalStayMinutes() {
    return totalStayMinutes;
  }


  public void setTotalStayMinutes(int totalStayMinutes) {
    this.totalStayMinutes = totalStayMinutes;
  }


  public List<String> getRoles() {
    return roles;
  }


  public void addRole(String role) {
    roles.add(role);
  }


  /**
   * A null list is ignored with a warning and the previous list is kept. A non-null list is stored
   * by reference, so later changes by the caller show up here.
   */
  public void setRoles(List<String> roles) {
    if (roles == null) {
      Log.w(TAG, "Roles can't be null");
      return;
    }
    this.roles = roles;
  }


  public List<String> getCategories() {
    return categories;
  }


  public void addCategory(String category) {
    categories.add(category);
  }


  /**
   * Same rule as setRoles: null is ignored and a non-null list is stored by reference.
   */
  public void setCategories(List<String> categories) {
    if (categories == null) {
      Log.w(TAG, "Categories can't be null");
      return;
    }
    this.categories = categories;
  }


  public String getOriginalId() {
    return originalId;
  }


  public void setOriginalId(String originalId) {
    // Null becomes "", so toJSON always writes a string for originalId.
    if (originalId == null) {
      this.originalId = "";
    } else {
      this.originalId = originalId;
    }
  }


  public boolean isFavorite() {
    return isFavorite;
  }


  public void setFavorite(boolean isFavorite) {
    this.isFavorite = isFavorite;
  }


  public Address getAddress() {
    return address;
  }


  public void setAddress(Address address) {
    // Null becomes a fresh empty Address, so simpleString and toJSONObject can call its getters.
    // fromJSON relies on this when fromJSONObject returns null.
    if (address == null) {
      this.address = new Address();
    } else {
      this.address = address;
    }
  }


  public String getAlias() {
    return alias;
  }


  public void setAlias(String alias) {
    this.alias = alias;
  }


  public boolean isFrequentlyVisited() {
    return isFrequentlyVisited;
  }


  public void setFrequentlyVisited(boolean isFrequentlyVisited) {
    this.isFrequentlyVisited = isFrequentlyVisited;
  }


  /**
   * Builds a short label with alias first, then name, then the simple address, followed by only
   * the first role. Example: alias "Mom", name "Cafe", simple address "Main St", roles [Home]
   * gives "Mom(Cafe-Main St)-Home". With no alias it gives "Cafe(Main St)", and with neither it
   * gives just "Main St".
   */
  public String simpleString() {
    StringBuffer buffer = new StringBuffer();
    if (alias != null && alias.isEmpty() == false) {
      buffer.append(alias);
      buffer.append('(');
      if (name != null && name.isEmpty() == false) {
        buffer.append(name);
        buffer.append('-');
      }
      buffer.append(this.getAddress().getSimpleAddress());
      buffer.append(')');
    } else if (name != null && name.isEmpty() == false) {
      buffer.append(name);
      buffer.append('(');
      buffer.append(this.getAddress().getSimpleAddress());
      buffer.append(')');
    } else {
      buffer.append(this.getAddress().getSimpleAddress());
    }
    if (roles != null && roles.isEmpty() == false) {
      buffer.append('-');
      buffer.append(roles.get(0));
    }
    return buffer.toString();
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Place - ").append(name).append("/");
    sb.append(alias).append("/");
    sb.append(uniqueId).append("/");
    sb.append(address).append("/");
    sb.append(latitude).append("/");
    sb.append(longitude).append("/");
    sb.append(categories.toString()).append("/");
    sb.append(roles.toString()).append("/");
    sb.append(isFavorite() ? "FP" : "NO-FP").append("/");
    sb.append(isFrequentlyVisited() ? "FVP" : "NO-FP").append("/");
    sb.append(isPublic() ? "PUB" : "PRI").append("/");
    sb.append(isTemporary() ? "TEMP" : "REAL");
    return sb.toString();
  }


  @Override
  public boolean equals(Object o) {
    if (o instanceof Place) {
      Place rhs = (Place) o;
      return rhs.getUniqueId().equals(getUniqueId());
    }
    return false;
  }


  @Override
  public int hashCode() {
    // A null id hashes to 0; otherwise the value is the id string's hash, which keeps it
    // consistent with equals.
    return getUniqueId() == null ? 0 : getUniqueId().hashCode();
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
    // The write order here is the parcel format. createFromParcel reads in exactly this sequence,
    // so a new field must go at the same position on both sides.
    dest.writeString(uniqueId);
    dest.writeString(name);
    dest.writeString(alias);
    dest.writeParcelable(address, flags);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeLong(createdDate);
    dest.writeLong(lastVisitedDate);
    // Most booleans are written as "true"/"false" strings, but isPublic is written as int 1/0;
    // each must be read back with its matching method.
    dest.writeString(Boolean.toString(isFavorite));
    dest.writeString(Boolean.toString(isFrequentlyVisited));
    dest.writeInt(totalVisitCount);
    dest.writeInt(totalStayMinutes);
    dest.writeString(originalId);
    dest.writeInt(isPublic ? 1 : 0);
    dest.writeFloat(radius);
    // The lists come after all constructor-bound fields because the reader fills them into the new
    // Place's own lists after constructing it.
    dest.writeStringList(roles);
    dest.writeStringList(categories);
    // Written last because the reader applies it through setTemporary after the lists.
    dest.writeString(Boolean.toString(isTemporary));
  }


  public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {

    @Override
    public Place createFromParcel(Parcel src) {
      // Java evaluates arguments left to right, so these reads consume the parcel in the order
      // writeToParcel wrote it.
      Place place = new Place
          (src.readString(),
              src.readString(),
              src.readString(),
              (Address) src.readParcelable(Address.class.getClassLoader()),
              src.readDouble(),
              src.readDouble(),
              src.readLong(),
              src.readLong(),
              Boolean.valueOf(src.readString()).booleanValue(),
              Boolean.valueOf(src.readString()).booleanValue(),
              src.readInt(),
              src.readInt(),
              src.readString(),
              src.readInt() == 1,
              src.readFloat()
              );
      // readStringList fills the list returned by getRoles, which is the new Place's own field.
      src.readStringList(place.getRoles());
      src.readStringList(place.getCategories());
      // Boolean.valueOf(String) is true only for "true" in any case; any other string, including
      // null, gives false.
      place.setTemporary(Boolean.valueOf(src.readString()));
      return place;
    }


    @Override
    public Place[] newArray(int size) {
      return new Place[size];
    }

  };



  /**
   * Appends each src place whose uniqueId is not already in dest, keeping both lists' order.
   * Example: dest [A, B] and src [B, C] give [A, B, C]. The id set is built from dest only, so two
   * src entries with the same id are both appended.
   */
  public static void merge(List<Place> dest, List<Place> src) {

    Set<String> set = new HashSet<String>();
    for (Place place : dest) {
      set.add(place.getUniqueId());
    }

    for (Place place : src) {
      if (set.contains(place.getUniqueId())) {
        continue;
      }
      dest.add(place);
    }
  }


  /**
   * Sorts in place, nearest first, by distance from location. A null location or one with provider
   * "unknown" leaves the list untouched.
   */
  public static void sort(List<Place> placeList, final Location location) {
    if (location == null || location.getProvider().equals("unknown")) {
      return;
    }
    Collections.sort(placeList, new Comparator<Place>() {
      @Override
      public int compare(Place lhs, Place rhs) {
        // One array serves both calls: distanceBetween writes the distance to index 0 and, because
        // the length is 2, the initial bearing to index 1. Index 0 is read before the second call
        // overwrites it.
        float[] results = new float[2];

        Location.distanceBetween(lhs.getLatitude(), lhs.getLongitude(),
            location.getLatitude(), location.getLongitude(), results);
        float distanceLhs = results[0];

        Location.distanceBetween(rhs.getLatitude(), rhs.getLongitude(),
            location.getLatitude(), location.getLongitude(), results);
        float distanceRhs = results[0];

        // Ascending order; distances are recomputed on every comparison, two calls per compare.
        return Float.compare(distanceLhs, distanceRhs);
      }
    });
  }


  public boolean isPublic() {
    return isPublic;
  }


  public void setPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }


  public float getRadius() {
    return radius;
  }


  public void setRadius(float radius) {
    this.radius = radius;
  }


  public boolean isTemporary() {
    return isTemporary;
  }

  public void setTemporary(boolean isTemporary) {
    this.isTemporary = isTemporary;
  }


  //
  // Home/Work
  //
  public boolean isHome() {
    return isRole(HOME);
  }


  public boolean isWork() {
    return isRole(WORK);
  }


  /**
   * True if any role matches HOME or WORK, ignoring case.
   */
  public boolean isHomeOrWork() {
    if (isRole(HOME) || isRole(WORK)) {
      return true;
    }
    return false;
  }


  /**
   * Null or empty roles give false; otherwise the first case-insensitive match returns true.
   */
  public boolean isRole(String role) {
    List<String> roles = getRoles();

    if (roles == null || roles.isEmpty()) {
      return false;
    }

    for (String r : roles) {
      if (r.equalsIgnoreCase(role)) {
        return true;
      }
    }

    return false;
  }


  //
  // JSON
  //

  public static Place fromJSON(String jsonString) {
    Log.d(TAG, "fromJSON");
    // Every key below is required: a missing or unconvertible key throws JSONException, and the
    // method then returns null instead of a partly filled Place.
    Place place = new Place();
    try {
      JSONObject json = new JSONObject(jsonString);
      place.setCreatedDate(json.getLong("createdDate"));
      place.setLastVisited(json.getLong("lastVisited"));
      place.setLatitude(json.getDouble("latitude"));
      place.setLongitude(json.getDouble("longitude"));
      place.setTotalStayMinutes(json.getInt("stayMinutes"));
      place.setTotalVisitCount(json.getInt("visitCount"));
      place.setFavorite(json.getBoolean("favorite"));
      place.setFrequentlyVisited(json.getBoolean("frequentlyVisited"));
      place.setPublic(json.getBoolean("public"));
      // fromJSONObject returns null if an address key is missing; setAddress then stores an empty
      // Address, so a bad address alone does not fail the parse.
      place.setAddress(fromJSONObject(json.getJSONObject("address")));
      // An empty alias becomes null, the reverse of toJSON, which writes "" for null. After a
      // round trip, an alias of "" comes back as null.
      place.setAlias(json.getString("alias").isEmpty() ? null : json.getString("alias"));
      place.setCategories(JSON.getStringArray(json.getJSONArray("categories")));
      place.setName(json.getString("name"));
      place.setOriginalId(json.getString("originalId"));
      // Radius is read as a double and narrowed to float.
      place.setRadius((float) json.getDouble("radius"));
      place.setRoles(JSON.getStringArray(json.getJSONArray("roles")));
      place.setUniqueId(json.getString("uniqueId"));
      place.setTemporary(json.getBoolean("isTemporary"));
    } catch (JSONException e) {
      Log.w(TAG,  "unexpected Place json format : " + jsonString + " / " + e.toString());
      return null;
    }

    return place;
  }


  /**
   * Key names must match those fromJSON reads. Any JSONException, such as a non-finite latitude
   * rejected by JSONObject.put, makes this return "".
   */
  public String toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put("createdDate", this.getCreatedDate());
      json.put("lastVisited", this.getLastVisited());
      json.put("latitude", this.getLatitude());
      json.put("longitude", this.getLongitude());
      json.put("stayMinutes", this.getTotalStayMinutes());
      json.put("visitCount", this.getTotalVisitCount());
      json.put("favorite", this.isFavorite());
      json.put("frequentlyVisited", this.isFrequentlyVisited());
      json.put("public", this.isPublic());

      json.put("address", toJSONObject(this.getAddress()));
      // Null alias is written as "", so the key fromJSON requires is always present.
      json.put("alias", this.getAlias() == null? "" : this.getAlias());
      json.put("categories", JSON.getArrayString(this.getCategories()));
      json.put("name", this.getName());
      json.put("originalId", this.getOriginalId());
      json.put("radius", this.getRadius());
      json.put("roles", JSON.getArrayString(this.getRoles()));
      json.put("uniqueId", this.getUniqueId());
      json.put("isTemporary", this.isTemporary());
    } catch (JSONException e) {
      Log.w(TAG,  "making place json exception for " + this.toString());
      return "";
    }
    return json.toString();
  }


  /**
   * Writes the six Address fields under keys that fromJSONObject reads back; returns null on
   * JSONException.
   */
  private static JSONObject toJSONObject(Address address) {
    JSONObject json = new JSONObject();

    try {
      json.put("city", address.getCity());
      json.put("code", address.getCode());
      json.put("country", address.getCountry());
      json.put("simpleAddress", address.getSimpleAddress());
      json.put("state", address.getState());
      json.put("street", address.getStreet());
    } catch (JSONException e) {
      return null;
    }

    return json;
  }


  /**
   * Any missing address key returns null rather than a partial Address; setAddress turns that null
   * into an empty one.
   */
  private static Address fromJSONObject(JSONObject json) {
    Address address = new Address();

    try {
      address.setCity(json.getString("city"));
      address.setCode(json.getString("code"));
      address.setCountry(json.getString("country"));
      address.setSimpleAddress(json.getString("simpleAddress"));
      address.setState(json.getString("state"));
      address.setStreet(json.getString("street"));
    } catch (JSONException e) {
      return null;
    }
    return address;
  }

}
