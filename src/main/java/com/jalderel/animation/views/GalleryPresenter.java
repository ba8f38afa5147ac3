/*
 * Shows the user's animations as a grid of tiles and runs each item's actions: playing it in a
 * dialog, opening it in the "create" view, downloading or streaming its video and help clips, and
 * deleting it. Each time the view is shown, the app bar is set up and reloadData asks
 * AnimationService for the list. Each tile gets a context menu whose items call the action
 * methods. Those methods fetch files through AnimationService or downloadFile, save them under the
 * root or private assets directory, and then either switch views or open a dialog. Video work runs
 * on background threads and goes back to the FX thread through playVideo.
 */
package com.jalderel.animation.views;

import i18n.BundleProvider;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.slide.SlideContainer;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.VideoService;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.animation.BounceInRightTransition;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Alert;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.GluonObservableList;

import remote.AnimationItem;
import service.AnimationService;

import h.ServerEndpoints;
import h.ResponseBean;
import status.ResponseStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

public class GalleryPresenter extends GluonPresenter<AnimationApplication> {
    /**
     * One bundle is shared by every label, dialog and toast text in this presenter.
     */
    ResourceBundle resources = BundleProvider.getBundle();

    @FXML
    private View galleryView;

    @FXML
    private TilePane galleryPane;

    /**
     * Height in pixels requested for each screenshot; the width is then computed from the image's
     * aspect ratio.
     */
    public static final double IMAGE_HEIGHT = 180.0;

    public void initialize() {

        // Everything below is wired through the showing listener rather than run once, so the app
        // bar and gallery are rebuilt every time the view appears again.
        galleryView.setShowTransitionFactory(BounceInRightTransition::new);

        galleryView.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e ->
                        MobileApplication.getInstance().getDrawer().open()));
                appBar.setTitleText(resources.getString("drawer.homeItem.title"));

                // The ADD action goes to the create view with a cleared slide container.
                appBar.getActionItems().add(MaterialDesignIcon.ADD.button(e-> {
                    View createView = MobileApplication.getInstance().retrieveView("create").get();
                    // The handler removes itself after its first run, so the reset happens on this
                    // switch only and not on later visits to the create view.
                    createView.setOnShown(shown -> {
                        PrimaryPresenter.SLIDE_CONTAINER.reset();
                        createView.setOnShown(null);
                    });
                    MobileApplication.getInstance().switchView("create");
                }));

                // The SEARCH action has an empty handler, so pressing it does nothing.
                appBar.getActionItems().add(MaterialDesignIcon.SEARCH.button(e -> {

                }));

                // The grid is refetched on every show, so items added or deleted elsewhere appear
                // without a manual refresh.
                reloadData();
            }
        });
    }

    /**
     * Fetches the animation list and rebuilds the tile grid from scratch. prepare is called before
     * each AnimationService request in this class. The callback checks for a null response, then
     * FAIL, then NOTLOGIN; each case shows a toast and stops, and NOTLOGIN also switches to the
     * home view. Only a response that passes all three checks reaches the grid.
     */
    private void reloadData() {
        AnimationService.prepare();
        AnimationService.fetchAnimations((ResponseBean<GluonObservableList<AnimationItem>> response) -> {
            if(response == null) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            }

            if(response.getStatus() == ResponseStatus.FAIL){
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            }
            if(response.getStatus() == ResponseStatus.NOTLOGIN){
                MobileApplication.getInstance().switchView("home");
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }

            GluonObservableList<AnimationItem> data = response.getData();
            // Screenshots are keyed by animation name, so two items with the same name both show
            // the image of the later one.
            Map<String, Image> imageCollection = new HashMap<>();

            for(AnimationItem animation : data) {
                // The screenshot path is URL-encoded before being appended to the image base URL,
                // so spaces and non-ASCII characters stay inside a single URL.
                final String url = ServerEndpoints.getImageBaseUrl() + URLEncoder.encode(animation.getScreenshot());
                // The last argument requests background loading, so the constructor returns at
                // once and each tile fills in as its image arrives.
                imageCollection.put(animation.getName(), new Image(url, 0, IMAGE_HEIGHT,true, true, true));
            }

            // The grid is cleared only after a good response, so a failed reload keeps the tiles
            // that were already shown.
            this.galleryPane.getChildren().clear();
            for (AnimationItem item : data) {
                VBox vLeft = new VBox();
                vLeft.getChildren().addAll(MaterialDesignIcon.ACCOUNT_CIRCLE.graphic(), new Label(item.getUsername()));

                Label name = new Label(item.getName());
                name.setStyle("-fx-font-family: \"Microsoft YaHei\";-fx-font-size: 14pt ;");

                // Takes the first ten characters of the creation time; the substring call throws
                // if the string is shorter than that.
                Label desc = new Label(item.getViewNum() + resources.getString("animation.listview.title")
                        + item.getCreatetime().substring(0, 10));

                VBox vRight = new VBox();
                vRight.getChildren().addAll(name, desc);
                vRight.setPadding(new Insets(10, 30, 10, 30));

                ContextMenu contextMenu = new ContextMenu();
                MenuItem play = new MenuItem(resources.getString("animation.listview.play"));
                MenuItem open = new MenuItem(resources.getString("animation.listview.open"));
                MenuItem delete = new MenuItem(resources.getString("animation.listview.delete"));
                // Each menu action hides the menu before starting its work, because play and help
                // open modal dialogs that block until they are closed.
                play.setOnAction(e -> {
                    contextMenu.hide();
                    this.playAnimation(item.getId(), item.getFfxml());
                });
                open.setOnAction(e -> {
                    contextMenu.hide();
                    this.openAnimation(item.getId(), item.getFfxml(), item.getName());
                });
                delete.setOnAction(e -> {
                    contextMenu.hide();
                    this.deleteAnimation(item);
                });
                // Play and open are always offered. The video and help entries appear only when
                // their path is not blank, and delete appears only when the item's type is 1.
                contextMenu.getItems().addAll(play, open);

                if (item.getVideo() != null && !item.getVideo().trim().equals("")) {
                    MenuItem downloadVideo = new MenuItem("下载视频");
                    downloadVideo.setOnAction(e -> {
                        contextMenu.hide();
                        this.downloadVideo(item.getId(), item.getName(), item.getVideo());
                    });
                    contextMenu.getItems().add(downloadVideo);
                }

                if (item.getHelp() != null && !item.getHelp().trim().equals("")) {
                    MenuItem help = new MenuItem(resources.getString("animation.listview.teach"));
                    help.setOnAction(e -> {
                        contextMenu.hide();
                        this.helpAnimation(item.getId(), item.getName(), item.getHelp());
                    });
                    contextMenu.getItems().add(help);
                }

                if (item.getType() == 1) {
                    contextMenu.getItems().add(delete);
                }
                Node more = MaterialDesignIcon.MORE_VERT.graphic();
                // The menu opens at the click's screen coordinates, next to the icon that was
                // tapped.
                more.setOnMouseClicked(e -> contextMenu.show(more, e.getScreenX(), e.getScreenY()));

                HBox hLower = new HBox();
                hLower.getChildren().addAll(vLeft, vRight, more);

                ImageView imageView = new ImageView();

                imageView.setImage (imageCollection.get(item.getName()));

                VBox vBox = new VBox();
                // deleteAnimation looks up this id to remove the tile, so each tile's id carries
                // the item id.
                vBox.setId("animation_imageview_" + item.getId());

                vBox.getChildren().addAll(imageView, hLower);

                this.galleryPane.getChildren().add(vBox);
            }
        });
    }

    /**
     * Shows the help clip in a dialog. It first shows a spinner, then a worker thread makes sure
     * the clip is on disk and hands it to playVideo. The file name comes from toAscii(name), so
     * names with any characters map to a plain ASCII name. The clip is downloaded only when that
     * file is missing, and no public copy is written.
     */
    private void helpAnimation(Long id, String name, String help) {
        if (help == null || help.trim().equals("")) {
            return;
        }
        Dialog dialog = new Dialog(true);

        dialog.setTitleText(resources.getString("dialog.help.title"));

        ProgressIndicator progress = new ProgressIndicator();
        VBox vBox = new VBox(progress);
        vBox.setAlignment(Pos.CENTER);
        dialog.setContent(vBox);

        final Button close = new Button(resources.getString("dialog.close"));
        close.setOnAction(e -> dialog.hide());
        dialog.getButtons().addAll(close);

        // The worker starts from the shown handler because showAndWait below blocks the calling
        // thread until the dialog closes.
        dialog.setOnShown(e -> {
            new Thread(() -> {
                File helpFile = this.getAssetFile(this.toAscii(name) + ".mp4");
                if (helpFile == null) {
                    // getAssetFile returned null, meaning the assets directory could not be
                    // created or written to, or the name was not plain.
                    Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR, "写磁盘失败");
                    Platform.runLater(alert::showAndWait);
                    return;
                }

                if (!helpFile.exists()) {
                    if (!this.downloadFile(helpFile, help, null)) {
                        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.INFORMATION, "下载失败，请重启APP后再试。");
                        Platform.runLater(alert::showAndWait);
                        return;
                    }
                }

                this.playVideo(dialog, vBox, helpFile);

            }).start();

        });

        // Blocks until the user closes the dialog; playVideo ties stopping playback to the
        // dialog's hidden event.
        dialog.showAndWait();
    }

    /**
     * Shows an item's video in a dialog and keeps two copies of the file: a private one under
     * assets and a public one in the root directory, both named after the animation. On show, it
     * downloads only if the private copy is missing. The redownload button always downloads,
     * because downloadFile deletes any existing copies first.
     */
    private void downloadVideo(Long id, String name, String video) {
        if (video == null || video.trim().equals("")) {
            return;
        }
        Dialog dialog = new Dialog(true);

        dialog.setTitleText("下载视频");

        ProgressIndicator progress = new ProgressIndicator();
        VBox vBox = new VBox(progress);
        vBox.setAlignment(Pos.CENTER);
        dialog.setContent(vBox);

        final Button redownload = new Button("重新下载");
        redownload.setOnAction(e -> new Thread(() -> {
            File videoFile = this.getAssetFile(name + ".mp4");
            if (videoFile == null) {
                Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR, "写磁盘失败");
                Platform.runLater(alert::showAndWait);
                return;
            }
            // The name is checked again before building the public path, because getAssetFile's
            // check covers only the private copy.
            if (!isPlainFileName(name + ".mp4")) {
                Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR, "写磁盘失败");
                Platform.runLater(alert::showAndWait);
                return;
            }
            File publicFile = new File(AnimationApplication.getRootDir(), name + ".mp4");
            // Both copies are written from the same stream, and playback starts only after the
            // whole download has succeeded.
            if(this.downloadFile(videoFile, video, publicFile)) {
                this.playVideo(dialog, vBox, videoFile);
            } else {
                Alert alert = new Alert(javafx.scene.control.Alert.AlertType.INFORMATION, "下载失败，请重启APP后再试。");
                Platform.runLater(alert::showAndWait);
            }

        }).start());
        final Button close = new Button(resources.getString("dialog.close"));
        close.setOnAction(e -> dialog.hide());
        dialog.getButtons().addAll(redownload, close);

        dialog.setOnShown(e -> {
            new Thread(() -> {
                File videoFile = this.getAssetFile(name + ".mp4");
                if (videoFile == null) {
                    Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR, "写磁盘失败");
                    Platform.runLater(alert::showAndWait);
                    return;
                }
                if (!videoFile.exists()) {
                    if (!isPlainFileName(name + ".mp4")) {
                        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR, "写磁盘失败");
                        Platform.runLater(alert::showAndWait);
                        return;
                    }
                    // A public copy is written only alongside a new private download; if the
                    // private copy already exists, the public one is left as it is.
                    File publicFile = new File(AnimationApplication.getRootDir(), name + ".mp4");
                    if (!this.downloadFile(videoFile, video, publicFile)) {
                        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.INFORMATION, "下载失败，请重启APP后再试。");
                        Platform.runLater(alert::showAndWait);
                        return;
                    }
                }

                this.playVideo(dialog, vBox, videoFile);

            }).start();

        });

        dialog.showAndWait();
    }

    /**
     * Returns a file inside the app's private assets directory, creating that directory on first
     * use. It returns null if the directory cannot be made, cannot be written to, or if the name
     * is not plain. Callers treat null as a disk error.
     */
    private File getAssetFile(final String filename) {
        File assets = new File(AnimationApplication.getPrivateDir().getAbsolutePath() + "/assets");
        boolean assets_exists = assets.exists();

        if (!assets.exists()) {
            // mkdir creates only the last directory level, so this depends on the private
            // directory already existing.
            assets_exists = assets.mkdir();
        }

        if (assets_exists && assets.canWrite() && isPlainFileName(filename)) {
            return new File(assets, filename);
        } else {
            return null;
        }
    }

    /**
     * Accepts only a bare file name with no directory part. For example, "clip.mp4" passes, but
     * "a/clip.mp4" fails because getName returns "clip.mp4", which differs from the input. ".",
     * ".." and empty or null names also fail.
     */
    private static boolean isPlainFileName(String filename) {
        return filename != null && !filename.isEmpty() && !filename.equals(".") && !filename.equals("..")
                && new File(filename).getName().equals(filename);
    }

    /**
     * Replaces the dialog's spinner with playback, always on the FX thread so that worker threads
     * can call it. Desktop plays the file inside the dialog with a MediaPlayer. Other platforms
     * hand the file to the VideoService full-screen player. In both cases, hiding the dialog stops
     * playback.
     */
    private void playVideo(Dialog dialog, VBox vBox, File videoFile) {

        Platform.runLater(() -> {
            vBox.getChildren().clear();

            if (com.gluonhq.charm.down.Platform.isDesktop()) {
                Media media = new Media(videoFile.toURI().toString());
                MediaPlayer mediaPlayer = new MediaPlayer(media);
                MediaView viewer = new MediaView(mediaPlayer);
                viewer.setPreserveRatio(true);
                vBox.getChildren().add(viewer);
                mediaPlayer.play();

                dialog.setOnHidden(event -> {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                });
            } else {
                Services.get(VideoService.class).ifPresent(service -> {
                    service.setControlsVisible(true);
                    service.setFullScreen(true);
                    service.getPlaylist().clear();
                    // Android receives only the file name. Other platforms receive the URI with
                    // "file:" removed; for example, "file:/data/assets/x.mp4" becomes
                    // "/data/assets/x.mp4".
                    String uri = com.gluonhq.charm.down.Platform.isAndroid() ? videoFile.getName() :
                            videoFile.toURI().toString().replace("file:", "");
                    service.getPlaylist().add(uri);
                    service.setCurrentIndex(0);
                    service.show();
                    service.play();
                });
                // If no VideoService is available, nothing plays and the dialog keeps its empty
                // content until it is closed.
                dialog.setOnHidden(hideEvt -> {
                    Services.get(VideoService.class).ifPresent(service -> {
                        service.stop();
                        service.hide();
                    });
                });
            }

        });

    }

    // Downloads url into targetFile; if publicFile is not null, a copy is written there at the same time.
    private boolean downloadFile(File targetFile, String url, File publicFile) {
        // Old copies are removed before downloading. If either delete fails, the method returns
        // false before any network access, so a stale file is never partly overwritten.
        if (targetFile != null && targetFile.exists()) {
            if(!targetFile.delete()) {
                new Toast("删除旧文件失败").show();
                return false;
            }
        }

        if(publicFile != null && publicFile.exists()) {
            if(!publicFile.delete()) {
                new Toast("删除旧文件失败").show();
                return false;
            }
        }

        // The remote path is URL-encoded and appended to the download base URL. When publicFile is
        // null, the third resource is null, which try-with-resources skips when closing.
        try (BufferedInputStream in = new BufferedInputStream(new URL(ServerEndpoints.getDownloadBaseUrl() + URLEncoder.encode(url)).openStream());
             FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
             FileOutputStream publicOutputStream = (publicFile == null) ? null : new FileOutputStream(publicFile)) {

            // The stream is copied in 1024-byte chunks. Each chunk is written to the private file
            // first and then to the public file, so both files receive identical bytes.
            byte dataBuffer[] = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
                if (publicFile != null && publicOutputStream != null) {
                    publicOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // a broken download would be taken for the video later on
            targetFile.delete();
            // The public copy is removed as well, so both files either hold a complete download or
            // are absent.
            if (publicFile != null) {
                publicFile.delete();
            }
            new Toast("下载失败:" + e.getMessage()).show();
            return false;
        }

        return true;
    }

    /**
     * Opens an animation for editing. It records a view, ignoring the reply, then fetches the
     * ffxml text and writes it as UTF-8 to root/name.ffxml, overwriting any file with that name.
     * It then switches to the create view and loads the file into the shared slide container
     * there.
     */
    private void openAnimation(Long id, String ffxml, String name) {
        if (ffxml == null) return;

        AnimationService.prepare();
        AnimationService.recordView(id, (ResponseBean<String> recordViewResponse) -> { });

        // The name is validated before any fetch, so an unusable name costs no request.
        if (!isPlainFileName(name + ".ffxml")) {
            new Toast("写磁盘失败").show();
            return;
        }
        File file = new File(AnimationApplication.getRootDir(), name + ".ffxml");

        AnimationService.prepare();
        AnimationService.fetchFfxml(ffxml, (ResponseBean<String> response) -> {
            if (response == null) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            }
            if (response.getStatus() == ResponseStatus.FAIL) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            }
            if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                MobileApplication.getInstance().switchView("home");
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }

            // Any write error stops the method before the view switch, so the create view never
            // opens a partly written file.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")){
                writer.write(response.getData());
            } catch (Exception exception) {
                exception.printStackTrace ();
                Toast toast = new Toast(exception.getMessage());
                toast.show();
                return;
            }

            MobileApplication.getInstance().switchView("create");
            // A one-frame Timeline delays the open by 0.1 s, so it runs after the switch to the
            // create view instead of inside the same callback.
            final KeyFrame kf = new KeyFrame(Duration.seconds(0.1), (event) -> PrimaryPresenter.SLIDE_CONTAINER.open(file));
            final Timeline timeline = new Timeline(kf);
            Platform.runLater(timeline::play);

            Toast toast = new Toast(resources.getString("response.success.openanimation"));
            toast.show();
        });

    }

    /**
     * Plays an animation in a dialog. It records a play, ignoring the reply, then saves the
     * fetched ffxml under the last segment of its remote path and passes that file to
     * doPlayAnimation.
     */
    private void playAnimation(Long id, String ffxml) {
        if (ffxml == null) return;

        AnimationService.prepare();
        AnimationService.recordPlay(id, (ResponseBean<String> recordPlayResponse) -> { });

        // For example, "u/12/anim.ffxml" gives "anim.ffxml". An empty path gives "", which
        // isPlainFileName rejects.
        String ffxmlFilename = ffxml.split("/")[ffxml.split("/").length - 1];
        if (!isPlainFileName(ffxmlFilename)) {
            new Toast("写磁盘失败").show();
            return;
        }
        File file = new File(AnimationApplication.getRootDir(), ffxmlFilename);
        // The old file is deleted before fetching, so a failed fetch does not leave an outdated
        // copy behind under this name.
        if (file.exists()) {
            file.delete();
        }

        AnimationService.prepare();
        AnimationService.fetchFfxml(ffxml, (ResponseBean<String> response) -> {
            if(response == null) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            }
            if(response.getStatus() == ResponseStatus.FAIL){
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            }
            if(response.getStatus() == ResponseStatus.NOTLOGIN){
                MobileApplication.getInstance().switchView("home");
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }

            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")){
                writer.write(response.getData());
            } catch (Exception exception) {
                exception.printStackTrace ();
                new Toast("写磁盘失败").show();
                return;
            }

            doPlayAnimation(file);

        });
    }

    /**
     * Builds a player dialog: a 3500×3800 canvas inside a scroll pane, and a hidden SlideContainer
     * that drives that canvas. It loads the file into the container and starts playback.
     */
    private void doPlayAnimation(File file) {
        Dialog dialog = new Dialog(true);
        AnchorPane canvas = new AnchorPane();
        canvas.setPrefSize(3500, 3800);
        ScrollPane scrollPane = new ScrollPane(canvas);
        // Both scroll values are set to 0.5 and the bars are hidden and not pannable, so the view
        // stays fixed on the middle of the large canvas.
        scrollPane.setVvalue(0.5);
        scrollPane.setHvalue(0.5);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPannable(false);

        SlideContainer animationFrame = new SlideContainer();
        // Reads the width from the gallery's scene, so the gallery must already be attached to a
        // scene when this runs.
        animationFrame.setPrefWidth(galleryPane.getScene().getWidth());
        animationFrame.setPrefHeight(60);

        HBox slideBox = new HBox();
        animationFrame.setCenter(slideBox);

        animationFrame.setCanvas(canvas, scrollPane);
        animationFrame.setSlideBox(slideBox);
        // The slide strip is hidden; it is needed only to drive playback, not for the user to
        // interact with.
        animationFrame.setVisible(false);

        VBox v = new VBox(scrollPane, animationFrame);
        dialog.setContent(v);

        final Button larger = new Button(resources.getString("dialog.play.scale.plus"));
        larger.setOnAction(e -> {
            // Zoom multiplies the current scale, so steps compound. Two presses of larger give
            // 1.1025, and larger followed by smaller gives 0.9975, not 1.
            canvas.setScaleX(canvas.getScaleX() * 1.05);
            canvas.setScaleY(canvas.getScaleY() * 1.05);
        });
        final Button smaller = new Button(resources.getString("dialog.play.scale.minus"));
        smaller.setOnAction(e -> {
            canvas.setScaleX(canvas.getScaleX() * 0.95);
            canvas.setScaleY(canvas.getScaleY() * 0.95);
        });
        final Button close = new Button(resources.getString("dialog.help.close"));
        close.setOnAction(e -> {
            // Playback is stopped before hiding the dialog, so the animation does not keep running
            // after the dialog is gone.
            animationFrame.stop();
            dialog.hide();
        });

        dialog.getButtons().addAll(larger, smaller, close);

        // runLater defers the slide setup until after showAndWait has started, so the container is
        // loaded once the dialog is on screen.
        Platform.runLater(() -> {
            animationFrame.appendSlide();
            animationFrame.open(file);
            animationFrame.play(true, true, false);
        });

        dialog.showAndWait();
    }

    /**
     * Turns each char into its decimal code and joins the codes with dashes; for example, "ab"
     * gives "97-98". The result uses only digits and dashes, so any name becomes a valid file
     * name. A name outside the Basic Multilingual Plane contributes two codes, one for each UTF-16
     * unit.
     */
    private String toAscii (String s) {
        char[] chars = s.toCharArray();
        StringBuffer sb = new StringBuffer("");
        for(int i=0;i<chars.length;i++) {
            if(i == 0) {
                sb.append((int)chars[i]);
            } else {
                sb.append("-").append((int)chars[i]);
            }
        }
        return sb.toString();
    }

    private void deleteAnimation(AnimationItem item) {
        // The loop breaks right after removing the node. The list being iterated has just been
        // changed, so iteration cannot continue safely.
        for(Node node : this.galleryPane.getChildren()) {
            if (node.getId().equals("animation_imageview_" + item.getId())) {
                this.galleryPane.getChildren().remove(node);
                break;
            }
        }

        AnimationService.prepare();
        // The tile is removed before the server answers. If the delete fails, the tile stays
        // hidden until the next reloadData and the item reappears then.
        AnimationService.deleteAnimation(item.getName(), (ResponseBean<String> response) -> {
            if(response == null) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            }
            if(response.getStatus() == ResponseStatus.FAIL){
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            }
            if(response.getStatus() == ResponseStatus.NOTLOGIN){
                MobileApplication.getInstance().switchView("home");
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }
            // This toast is shown only when the response passes the null, FAIL and NOTLOGIN
            // checks.
            Toast toast = new Toast(resources.getString("response.fail.deleteanimation"));
            toast.show();

        });
    }

}
