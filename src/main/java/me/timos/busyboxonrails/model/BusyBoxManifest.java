/*
 * Describes one downloadable BusyBox build: its version, its architecture and hexadecimal
 * checksums for the busybox and reboot files, read from and written back to JSON. Versions are
 * compared by their runs of digits, and that decides whether an update is offered.
 */
package me.timos.busyboxonrails.model;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.timos.busyboxonrails.SbApp;

public class BusyBoxManifest{

    @SerializedName("busybox_checksum")
    private String busyBoxChecksum;
    @SerializedName("reboot_checksum")
    private String rebootChecksum;
    @SerializedName("version")
    private String version;
    @SerializedName("arch")
    private String arch;

    public static BusyBoxManifest fromJsonString(String jsonString){
        return SbApp.getGson().fromJson(jsonString, BusyBoxManifest.class);
    }

    public int compare(BusyBoxManifest another){
        return compare(another.getVersion());
    }
    /**
     * Compares only the digit runs, ignoring everything else, and returns 1, -1 or 0. For own 1.10
     * against 1.9, 10 > 9 gives 1. For own 1.22 against 1.22.1, the other side has an extra part,
     * giving -1. For own v2 against 2, the letter is skipped and the result is 0.
     */
    public int compare(String another){
        Pattern pattern = Pattern.compile("\\d+");
        Matcher anotherMatcher = pattern.matcher(another);
        Matcher ownMatcher = pattern.matcher(version);

        while(ownMatcher.find()){
            int ownPart = Integer.valueOf(ownMatcher.group());
            if(anotherMatcher.find()){
                int anotherPart = Integer.valueOf(anotherMatcher.group());
                if(ownPart > anotherPart)
                    return 1;
                if(ownPart < anotherPart)
                    return -1;
            } else{
                return 1;
            }
        }
        return anotherMatcher.find() ? -1 : 0;
    }

    public String getArch() {
        return arch;
    }


    public long getBusyBoxChecksum(){
        return Long.parseLong(busyBoxChecksum, 16);
    }

    public long getRebootChecksum(){
        return Long.parseLong(rebootChecksum, 16);
    }

    public String toJsonString(){
        return SbApp.getGson().toJson(this);
    }

    public String getVersion() {
        return version;
    }
}
