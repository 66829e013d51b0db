/*
 * Describes one named data block by a hash and a size, and converts blocks to and from Gson JSON
 * objects. A single block becomes an object with name, hash and size members. A list becomes one
 * object whose members are keyed by block name. Reading a whole object walks a fixed set of 21
 * block names in a set order. It parses each name that is present and puts in a placeholder from
 * getBlankModelBlock for each one that is missing, so the result always holds all 21 entries in
 * that order.
 */
package com.norrador.smartervegas_android.framework.models;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ModelBlock {

    private String name;
    private String hash;
    private int size;

    public ModelBlock(String name, String hash, int size) {
        this.name = name;
        this.hash = hash;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getHash() {
        return hash;
    }

    public int getSize() {
        return size;
    }


    /**
     * Builds a placeholder block with a fixed hash and size for a name that has no entry in the
     * input.
     */
    public static ModelBlock getBlankModelBlock(String name) {
        return new ModelBlock(name, "0000", 100000000);
    }


    /**
     * Writes the name into the object as well, although fromJsonObject(String, JsonObject) ignores
     * that member and takes the name from its caller.
     */
    public static JsonObject toJsonObject(ModelBlock modelBlock) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", modelBlock.getName());
        jsonObject.addProperty("hash", modelBlock.getHash());
        jsonObject.addProperty("size", modelBlock.getSize());
        return jsonObject;
    }

    /**
     * Gson's get returns null for an absent member, so an input lacking "hash" or "size" fails
     * here with a NullPointerException.
     */
    public static ModelBlock fromJsonObject(String name, JsonObject jsonObject) {
        return new ModelBlock(name, jsonObject.get("hash").getAsString(), jsonObject.get("size").getAsInt());
    }


    /**
     * Each block's object is stored under its own name, so with duplicate names the later block
     * replaces the earlier one. An empty list yields {}.
     */
    public static JsonObject toJsonObject(List<ModelBlock> modelBlocks) {

        JsonObject jsonObject = new JsonObject();

        for (ModelBlock modelBlock : modelBlocks) {
            JsonObject jsonObjectModelBlock = toJsonObject(modelBlock);
            jsonObject.add(modelBlock.getName(), jsonObjectModelBlock);
        }

        return jsonObject;
    }

    /**
     * Members of the input whose keys are not in this list are ignored. The returned list is
     * always 21 long, even for an empty input, which produces 21 placeholders.
     */
    public static List<ModelBlock> fromJsonObject(JsonObject jsonObject) {

        List<ModelBlock> modelBlocks = new ArrayList<>();

        List<String> names = new ArrayList<>();
        names.add("attractions");
        names.add("hotels");
        names.add("museums");
        names.add("nightlife");
        names.add("restaurants");
        names.add("quickbites");
        names.add("bowling");
        names.add("movietheaters");
        names.add("shopping");
        names.add("shows");
        names.add("tours");
        names.add("arenas");
        names.add("showrooms");
        names.add("stadiums");
        names.add("theaters");
        names.add("rooms");
        names.add("pools");
        names.add("spas");
        names.add("guides");
        names.add("coupons");
        names.add("vouchers");

        for (String name: names) {

            ModelBlock modelBlock = getBlankModelBlock(name);

            // A present member that is not a JSON object makes getAsJsonObject throw rather than
            // fall back to the placeholder.
            if (jsonObject.has(name)) {
                modelBlock = fromJsonObject(name, jsonObject.get(name).getAsJsonObject());
            }

            modelBlocks.add(modelBlock);
        }

        return modelBlocks;
    }

}
