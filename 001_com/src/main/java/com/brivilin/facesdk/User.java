package com.brivilin.facesdk;

/**
 * One row of the users table: the user id (the face's index in the face DB), the tracker's person
 * id and the name. gender and quality are kept with the object only; DataSource stores neither.
 */
public class User {
    private String user_id;
    private String personId;
    private String name;
    private String gender;
    private String quality;

    public User() {
    }

    public User(String user_id, String personId, String name) {
        this.user_id = user_id;
        this.personId = personId;
        this.name = name;
    }

    public User(String user_id, String personId, String name, String gender) {
        this(user_id, personId, name);
        this.gender = gender;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
