/*
 * A plain data holder: each getter and setter reads or writes its field unchanged. toString
 * returns only the name, so anything that shows an item through toString shows its name.
 */
package remote;

/**
 * An animation kept on the server. screenshot, ffxml, video and help are file names on the server;
 * createtime is "yyyy-MM-dd HH:mm:ss"; type 1 marks the user's own animations.
 */
public class AnimationItem {
    /**
     * Boxed, so the id stays null until set; the int fields viewNum and type default to 0 instead.
     */
    private Long id;
    private String name;
    private String username;
    private String screenshot;
    private String ffxml;
    private String video;
    private String help;
    private int viewNum;
    /**
     * Kept as text; nothing here parses it into a date.
     */
    private String createtime;
    /**
     * Stays 0 until setType is called.
     */
    private int type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public String getFfxml() {
        return ffxml;
    }

    public void setFfxml(String ffxml) {
        this.ffxml = ffxml;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public int getViewNum() {
        return viewNum;
    }

    public void setViewNum(int viewNum) {
        this.viewNum = viewNum;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Gives null when no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }
}
