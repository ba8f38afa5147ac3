/*
 * Runs the main drawing view: the toolbar picks a shape tool, mouse drags preview the shape on the
 * overlay canvas through gcF, and mouse release turns it into a draggable node on TheCanvas. Each
 * new node is shifted by the scroll viewport offset and then selected through
 * selectDraggableObject, which also copies its colour, stroke and mode back into the edit
 * controls. Picture insertion runs through two dialogs: an image source dialog, then a picker that
 * either places the image as is or sends it to AnimationService for tracing into paths. Stored
 * animations are fetched, written to disk and inserted in the same way. initialize wires the zoom,
 * selection and resize listeners and publishes the static references that other classes read.
 */
package com.jalderel.animation.views;

import i18n.BundleProvider;
import util.ImageUtils;
import util.AnimationFileWriter;

import exception.MissingDocumentException;

import mode.EditMode;
import action.ActionType;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.slide.SlideContainer;
import com.jalderel.animation.slide.SlideView;
import com.jalderel.animation.views.primary.EditButton;
import com.jalderel.animation.views.primary.SlideSettingView;
import com.jalderel.animation.views.primary.ToolButton;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.PicturesService;
import com.gluonhq.charm.down.plugins.WKWebViewService;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.GluonObservableList;

import app.animation.DraggableComposition;
import app.animation.DraggableAnimationView;
import app.animation.DraggableFreeDraw;
import app.animation.DraggableImage;
import app.animation.DraggableLine;
import app.animation.DraggableText;
import app.animation.EllipseShape;
import app.animation.RectangleShape;

import canvas.DraggableNode;
import canvas.SlideDocument;

import remote.AnimationItem;
import service.AnimationService;
import remote.PathCoordinate;

import status.ResponseStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

public class PrimaryPresenter extends GluonPresenter<AnimationApplication> {
    /**
     * These static references are assigned only at the end of initialize, so they stay null until
     * the view has been initialized.
     */
    public static SlideContainer SLIDE_CONTAINER;
    public static AnchorPane THE_CANVAS;
    public static PrimaryPresenter PRIMARY_PRESENTER;
    
    /**
     * The 2D context of the overlay canvasGo, assigned in initialize; every preview stroke and
     * every clearRect after a shape is committed goes through it, so no mouse handler may run
     * before initialize.
     */
    private GraphicsContext gcF;
    /**
     * Tool flags: each setXxxAsCurrentShape handler sets exactly one of them to true and the rest
     * to false. Mouse release reads them to decide what to commit, and they stay set afterwards,
     * because release only resets the z-order.
     */
    private boolean drawText = false;
    private boolean drawline = false;
    private boolean drawoval = false;
    private boolean drawrectangle = false;
    private boolean freedesign = false;
    /**
     * startX/startY hold the press point and lastX/lastY the latest drag point, both in mouse
     * event coordinates; oldX/oldY hold the previous point of the free drawing stroke so each drag
     * adds one segment.
     */
    double startX;
    double startY;
    double lastX;
    double lastY;
    double oldX;
    double oldY;
    /**
     * Free drawing path in event coordinates: the press and every drag append to it, and only
     * setFreeDesign clears it, so strokes drawn without picking the tool again join the same list.
     */
    private final List<Point2D> points = new ArrayList<>();
    /**
     * Localized labels for the moveModel combo box; echoBackWhenSelectDG and onMoveModelChanged
     * map between them and EditMode by string equality, so the six bundle values must all differ.
     */
    private String moveText;
    private String rotateClockwiseText;
    private String rotateAntiClockwiseText;
    private String sheerText;
    private String flipUpDownText;
    private String flipLeftRightText;
    
    @FXML
    private View primary;
    @FXML
    private Canvas canvasGo;
    @FXML
    private AnchorPane TheCanvas;
    @FXML
    private Button textButton;
    @FXML
    private Button rectButton;
    @FXML
    private Button lineButton;
    @FXML
    private Button ovlButton;
    @FXML
    private Button pencButton;
    @FXML
    private Button animationButton;
    @FXML
    private Button picButton;
    @FXML
    private SlideContainer animationFrame;
    @FXML
    private HBox slideContainer;
    @FXML
    private VBox toolVbox;
    @FXML
    private ComboBox<String> moveModel;
    @FXML
    private AnchorPane parentPane;
    @FXML
    private EditButton editButton;
    @FXML
    private ToolButton toolButton;
    @FXML
    private ScrollPane scrollPane;
    
    //MagneticAlign
    private Line alignH;
    /**
     * alignV and alignH above are dashed guide lines added to TheCanvas in initialize; alignDraw
     * positions and shows them, and hideAlign hides them.
     */
    private Line alignV;
    
    /**
     * The bundle is fetched when the presenter is constructed, so every resources.getString call
     * in this class reads the same bundle.
     */
    ResourceBundle resources = BundleProvider.getBundle();
    
    @FXML
    private void onMousePressedListener(MouseEvent e){
        // The press point starts both the shape corner and the previous free drawing point, so the
        // first drag segment runs from the press position.
        startX = e.getX();
        startY = e.getY();
        oldX = e.getX();
        oldY = e.getY();
        
        if(freedesign){
            // Free drawing seeds its path with the press point, so a press and release with no
            // drag still leaves one point in the list.
            points.add(new Point2D(startX, startY));
        }
    }
    
    @FXML
    private void onMouseDraggedListener(MouseEvent e){
        // Only the latest drag position is kept. The effect methods redraw the preview from the
        // press point to this position on every drag event.
        lastX = e.getX();
        lastY = e.getY();
        
        if(drawrectangle){
            drawRectEffect();
        }
        if(drawoval){
            drawOvalEffect();
        }
        if(drawline){
            drawLineEffect();
        }
        if(freedesign){
            freeDrawingEffect();
        }
    }
    
    @FXML
    private void onMouseReleaseListener(MouseEvent e){
        // The commit methods read the press and last drag coordinates. Text is created at the
        // press point only, so for text a plain click is enough.
        if (drawrectangle){
            drawRect();
        }
        
        if (drawoval) {
            drawOval();
        }
        
        if (drawline){
            drawLine();
        }
        
        if (freedesign){
            freeDrawing();
        }
        
        if (drawText){
            drawText();
        }
        
        // After any release the overlay goes behind TheCanvas, so the nodes on TheCanvas take
        // clicks and drags until a tool button brings the overlay forward again.
        switch2Draw(false);
    }
    
    @FXML
    private void onMouseExitedListener(MouseEvent event){
    }

    private void drawText() {
        // The press point is copied into properties because DraggableText takes DoubleProperty
        // coordinates rather than plain values.
        DoubleProperty startX1 = new SimpleDoubleProperty(this.startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(this.startY);

        // The viewport's minX/minY are negative by the amount the content is scrolled, so negating
        // them gives the scroll offset. For example, minX -120 gives offsetX 120, and a press at x
        // 30 lands at content x 150; the int cast drops fractional pixels.
        Bounds bounds = scrollPane.getViewportBounds();
        int offsetX = (-1 * ((int) bounds.getMinX())); // -canvasMinX;
        int offsetY = (-1 * ((int) bounds.getMinY())); // -canvasMinY;
        startX1.set(startX1.doubleValue() + offsetX);
        startY1.set(startY1.doubleValue() + offsetY);
        
        DraggableText text = new DraggableText(animationFrame, startX1, startY1);
        TheCanvas.getChildren().add(text);

        // Clears whatever preview the overlay still shows, now that the committed node has taken
        // its place.
        this.gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
        
        // The editButton state decides whether the new node gets a fill or a border in the current
        // colour and stroke width.
        if(editButton.isFilled()) {
            text.applyFill(editButton.getColor(), editButton.getStrokeWidth(), true);
        }
        else {
            text.applyBorder(editButton.getColor(), editButton.getStrokeWidth(), true);
        }
        
        // Passing only an id selects the child whose object id equals the new node's id. Because
        // the call is not a multi-select and that list is not empty, every other node is
        // deselected.
        selectDraggableObject(null, null, text.getId(), false);
    }
    
    private void drawOval(){
        
        // The drag vector gives the bounding box, and the ellipse centre is the press point plus
        // half of it. For example, a press at (10,20) and release at (110,60) give radii 50 and 20
        // and a centre of (60,40) before the scroll offset is added. Dragging up or left gives
        // negative radii, but the centre is still the midpoint.
        double wh = lastX - startX;
        double hg = lastY - startY;
        
        double radiusX = wh / 2;
        double radiusY = hg / 2;
        
        Bounds bounds = scrollPane.getViewportBounds();
        int offsetX = (-1 * ((int) bounds.getMinX())); // -canvasMinX;
        int offsetY = (-1 * ((int) bounds.getMinY())); // -canvasMinY;
        
        EllipseShape ellipse = new EllipseShape(this.animationFrame, 
                offsetX + this.startX + radiusX, offsetY + this.startY + radiusY,
                radiusX, radiusY);
        
        // Add oval to canvas
        TheCanvas.getChildren().add(ellipse);
        
        this.gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
        
        if (editButton.isFilled())
            ellipse.applyFill(editButton.getColor(), editButton.getStrokeWidth(), true);
        else
            ellipse.applyBorder(editButton.getColor(), editButton.getStrokeWidth(), true);
        
        selectDraggableObject(null, null, ellipse.getId(), false);
    }

    private void drawRect(){

        // Both corners are passed as dragged, with no reordering, so a drag up or left hands
        // RectangleShape an end corner smaller than its start.
        DoubleProperty startX1 = new SimpleDoubleProperty(this.startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(this.startY);
        DoubleProperty endX1 = new SimpleDoubleProperty(this.lastX);
        DoubleProperty endY1 = new SimpleDoubleProperty(this.lastY);

        Bounds bounds = scrollPane.getViewportBounds();
        int offsetX = (-1 * ((int) bounds.getMinX())); // -canvasMinX;
        int offsetY = (-1 * ((int) bounds.getMinY())); // -canvasMinY;
        startX1.set(startX1.doubleValue() + offsetX);
        startY1.set(startY1.doubleValue() + offsetY);
        endX1.set(endX1.doubleValue() + offsetX);
        endY1.set(endY1.doubleValue() + offsetY);
        
        RectangleShape rect = new RectangleShape(this.animationFrame, startX1, startY1, endX1, endY1);
        TheCanvas.getChildren().add(rect);

        this.gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
        if (editButton.isFilled())
            rect.applyFill(editButton.getColor(), editButton.getStrokeWidth(), true);
        else
            rect.applyBorder(editButton.getColor(), editButton.getStrokeWidth(), true);
        
        selectDraggableObject(null, null, rect.getId(), false);
    }

    private void drawLine() {

        // Same corner handling as drawRect; a line gets only a border, whatever the fill setting.
        DoubleProperty startX1 = new SimpleDoubleProperty(this.startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(this.startY);
        DoubleProperty endX1 = new SimpleDoubleProperty(this.lastX);
        DoubleProperty endY1 = new SimpleDoubleProperty(this.lastY);

        Bounds bounds = scrollPane.getViewportBounds();
        int offsetX = (-1 * ((int) bounds.getMinX())); // -canvasMinX;
        int offsetY = (-1 * ((int) bounds.getMinY())); // -canvasMinY;
        startX1.set(startX1.doubleValue() + offsetX);
        startY1.set(startY1.doubleValue() + offsetY);
        endX1.set(endX1.doubleValue() + offsetX);
        endY1.set(endY1.doubleValue() + offsetY);

        DraggableLine line = new DraggableLine(this.animationFrame, startX1, startY1, endX1, endY1);
        TheCanvas.getChildren().add(line);
        
        this.gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
        line.applyBorder(editButton.getColor(), editButton.getStrokeWidth(), true);

        selectDraggableObject(null, null, line.getId(), false);
    }

    private void freeDrawing() {
        // Each recorded point is shifted by the scroll offset into a new list, and this.points
        // itself is left unchanged.
        try
        {
            Bounds bounds = scrollPane.getViewportBounds();
            int offsetX = (-1 * ((int) bounds.getMinX())); // -canvasMinX;
            int offsetY = (-1 * ((int) bounds.getMinY())); // -canvasMinY;

            List<Point2D> pointList = new ArrayList<>();
            for (Point2D point : this.points){
                pointList.add(point.add(offsetX, offsetY));
            }
            
            DraggableFreeDraw freeDraw = new DraggableFreeDraw(this.animationFrame, pointList, false);
            TheCanvas.getChildren().add(freeDraw);
            this.gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
            freeDraw.applyBorder(editButton.getColor(), editButton.getStrokeWidth(), true);

            selectDraggableObject(null, null, freeDraw.getId(), false);
        }
        catch (Exception ex) {
            // Any failure while building or adding the free drawing is only printed, so the
            // release ends without an error reaching the caller.
            ex.printStackTrace();
        }
    }

    private void freeDrawingEffect() {
        // The preview is never cleared here: each drag strokes one more segment from the previous
        // point, so the whole stroke builds up on the overlay. Advancing oldX/oldY and appending
        // to points keeps the preview and the committed path in step.
        this.gcF.setLineWidth(editButton.getStrokeWidth());
        this.gcF.setStroke(editButton.getColor());
        this.gcF.strokeLine(oldX, oldY, lastX, lastY);
        oldX = lastX;
        oldY = lastY;
        this.points.add(new Point2D(lastX, lastY));
    }

    private void drawOvalEffect() {
        // The width and height come from the press point to the current drag point and can be
        // negative when dragging up or left.
        double wh = lastX - startX;
        double hg = lastY - startY;
        
        // Draw oval effect
        this.gcF.setLineWidth(editButton.getStrokeWidth());// Set the width of the line
        
        if (editButton.isFilled()) {
            // The overlay is cleared before each redraw so only the latest rubber-band outline
            // shows, not one per drag event.
            this.gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            this.gcF.setFill(editButton.getColor());// Set the interior color
            this.gcF.fillOval(this.startX, this.startY, wh, hg);
        } else {
            this.gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            this.gcF.setStroke(editButton.getColor());// Sets the color of the stroke
            this.gcF.strokeOval(this.startX, this.startY, wh, hg);
        }
    }

    private void drawRectEffect() {
        // Same scheme as drawOvalEffect, with the press point as the rectangle's top-left corner.
        double wh = lastX - startX;
        double hg = lastY - startY;
        // Draw rectangle effect
        this.gcF.setLineWidth(editButton.getStrokeWidth());
        if(editButton.isFilled()) {
            this.gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            this.gcF.setFill(editButton.getColor());
            this.gcF.fillRect(this.startX, this.startY, wh, hg);
        } else {
            this.gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            this.gcF.setStroke(editButton.getColor());
            this.gcF.strokeRect(this.startX, this.startY, wh, hg);
        }
    }

    private void drawLineEffect() {
        // Draw line effect
        this.gcF.setLineWidth(editButton.getStrokeWidth());
        this.gcF.setStroke(editButton.getColor());
        // The overlay is cleared before stroking so the preview is a single line from the press
        // point to the current position.
        this.gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
        this.gcF.strokeLine(this.startX, this.startY, this.lastX, this.lastY);
    }

    @FXML
    private void setTextAsCurrentShape(ActionEvent e) {
        this.drawText = true;
        this.drawline = false;
        this.drawoval = false;
        this.drawrectangle = false;
        this.freedesign = false;
        switch2Draw(true);
    }
    
    @FXML
    private void setOvalAsCurrentShape(ActionEvent e){
        this.drawText = false;
        this.drawline = false;
        this.drawoval = true;
        this.drawrectangle = false;
        this.freedesign = false;
        switch2Draw(true);
    }
    
    @FXML
    private void setLineAsCurrentShape(ActionEvent e){
        this.drawText = false;
        this.drawline = true;
        this.drawoval = false;
        this.drawrectangle = false;
        this.freedesign = false;
        switch2Draw(true);
    }
    
    @FXML
    private void setRectangleAsCurrentShape(ActionEvent e){
        this.drawText = false;
        this.drawline = false;
        this.drawoval = false;
        this.freedesign = false;
        this.drawrectangle = true;
        switch2Draw(true);
    }
    
    @FXML
    private void setFreeDesign(ActionEvent e){
        this.drawText = false;
        this.drawline = false;
        this.drawoval = false;
        this.drawrectangle = false;
        this.freedesign = true;
        switch2Draw(true);
        // Clearing here, after the switch, is the only reset of the free drawing path; the other
        // tools leave it as it is.
        this.points.clear();
    }

    @FXML
    private void setSelectPic(ActionEvent evnt) {

        // Builds a modal dialog whose result is a list of image URL strings, chosen either by
        // scraping the img sources of a web page or by picking one local file. The result goes on
        // to drawPic.
        Dialog<List<String>> dialog = new Dialog<>(true);

        Button webChoose;

        ProgressBar progress;
        Button close;
        Button fileChoose;

        webChoose = new Button(resources.getString("dialog.imageselect.fromweb"));

        StackPane root = new StackPane();
        close = new Button(resources.getString("dialog.close"));

        // iOS shows the page through WKWebViewService. Without that service the dialog gets no
        // content and the web button has no action.
        if (Platform.isIOS()) {
            WKWebViewService wkwebview;
            Optional<WKWebViewService> wkwebviewOpt;
            if ((wkwebviewOpt = Services.get(WKWebViewService.class)).isPresent()) {
                Parent parent = (wkwebview = wkwebviewOpt.get()).openWebview(picturePage());
                root.getChildren().add(parent);
                dialog.setContent(root);
                webChoose.setOnAction(event -> {
                    try {
                        String content = wkwebview.getContent();
                        ArrayList<String> imgsrcs;
                        // The raw page content is parsed for image sources; an empty result keeps
                        // the dialog open and shows a toast.
                        if ((imgsrcs = ImageUtils.parseImageSources(content)).size() > 0) {
                            dialog.setResult(imgsrcs);
                            dialog.hide();
                        } else
                            new Toast(resources.getString("dialog.imageselect.notfound")).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            } else
                System.out.println("No WKWebViewService available");
        } else {
            // Other platforms use a JavaFX WebView with a progress bar stacked over it, bound to
            // the load worker; the bar is hidden only when loading succeeds.
            progress = new ProgressBar();
            WebView webView = new WebView();
            webView.getEngine().load(picturePage());
            root.getChildren().addAll(webView, progress);
            dialog.setContent(root);
            progress.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());
            webView.getEngine().getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED)
                    progress.setVisible(false);
            });
            webChoose.setOnAction(event -> {
                try {
                    // The current stderr is saved so the finally block can restore it, whether
                    // extraction succeeds or throws.
                    PrintStream old = System.err;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream stream = new PrintStream(baos);
                    // Capture stderr so the page content can be parsed when no document is available
                    System.setErr(stream);
                    ArrayList<String> imgsrcs;
                    try {
                        // When the engine has a DOM document, the sources are taken from it; a
                        // null document throws MissingDocumentException, which sends control to
                        // the fallback that parses the captured stderr text.
                        if (webView.getEngine().getDocument() == null) {
                            throw new MissingDocumentException();
                        } else
                            imgsrcs = ImageUtils.extractImageSources(webView.getEngine().getDocument());
                    } catch (MissingDocumentException missing) {
                        System.err.flush();
                        imgsrcs = ImageUtils.parseImageSources(baos.toString());
                    }
                    finally {
                        try {
                            baos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        System.setErr(old);
                    }
                    // Only a non-empty list closes the dialog with a result; otherwise a toast
                    // reports that nothing was found and the user can try another page.
                    if (imgsrcs.size() > 0) {
                        dialog.setResult(imgsrcs);
                        dialog.hide();
                    } else
                        new Toast(resources.getString("dialog.imageselect.notfound")).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
        
        close.setOnAction(event -> dialog.hide());

        // On desktop a FileChooser opens in the application root directory, filtered to png, jpg
        // and gif, and a cancelled chooser returns with the dialog still open. Elsewhere the
        // gallery picker is used, and if any of its nested optionals is empty, the dialog also
        // stays open.
        fileChoose = new Button(resources.getString("dialog.imageselect.fromlocal"));
        fileChoose.setOnAction(event -> {
            if (Platform.isDesktop()) {
                FileChooser chooser = new FileChooser();
                chooser.setTitle(resources.getString("dialog.imageselect.title"));
                File defaultDirectory = new File(AnimationApplication.getRootDir().getAbsolutePath());
                chooser.setInitialDirectory(defaultDirectory);
                chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));
                File selectedFile = chooser.showOpenDialog(null);
                if (selectedFile == null) {
                    return;
                }
                dialog.setResult(Collections.singletonList(selectedFile.toURI().toString()));
                dialog.hide();
            } else
                Services.get(PicturesService.class).ifPresent(service -> service.loadImageFromGallery().ifPresent(image -> service.getImageFile().ifPresent(file -> {
                    dialog.setResult(Collections.singletonList(file.toURI().toString()));
                    dialog.hide();
                })));
        });

        dialog.getButtons().addAll(webChoose, fileChoose, close);
        // showAndWait blocks until the dialog is hidden. drawPic runs only when a result is
        // present, and it returns early on a null or empty list.
        Optional<List<String>> rs;
        if ((rs = dialog.showAndWait()).isPresent())
            drawPic(rs.get());
    }
    
    /**
     * Shows the candidate images as thumbnails in a list. Insert places the selected image as a
     * picture node (originPic), and trace sends it to the service to be traced into paths
     * (tracePic).
     */
    private void drawPic(List<String> imageUrls) {

        if (imageUrls == null || imageUrls.size() == 0) {
            return;
        }

        try {

            Dialog dialog = new Dialog();
            ListView<String> listView = new ListView<>();

            ObservableList<String> items = FXCollections.observableArrayList(imageUrls);
            listView.setItems(items);

            listView.setCellFactory(param -> new ListCell<String>() {

                private ImageView imageView = new ImageView();

                @Override
                public void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);
                    if (empty) {
                        setText(null);
                        setGraphic(null);
                    } else {
                        // Image arguments: requested width 0 and height 100 with preserved ratio
                        // give thumbnails 100 px high; smoothing is on and loading runs in the
                        // background so the list does not block.
                        imageView.setImage(new Image(name, 0, 100, true, true, true));
                        setText("");
                        setGraphic(imageView);
                    }
                }
            });

            dialog.setContent(listView);

            Button originButton = new Button(resources.getString("dialog.imageselect.orginButton"));
            originButton.setOnAction(event -> {
                String selected = listView.getSelectionModel().getSelectedItem();
                // With no selection or a blank URL the dialog stays open and a fixed toast is
                // shown.
                if (selected == null || selected.trim().equals("")) {
                    new Toast("请先选择一张图片").show();
                    return;
                }
                ImageView imageview = new ImageView();
                // The full image is loaded at 300 px wide, keeping its ratio, in the background.
                // The progress listener waits until progress reaches 1 before snapshotting,
                // because a snapshot taken earlier would capture an unloaded image.
                Image image = new Image(selected, 300, 0, true, true, true);
                image.progressProperty().addListener((obs, oldValue, newValue) -> {
                    if (newValue.doubleValue() == 1) {
                        originPic(dialog, imageview);
                    }
                });
                imageview.setImage(image);
            });

            Button drawButton = new Button(resources.getString("dialog.imageselect.drawButton"));
            drawButton.setOnAction(event -> {
                String selected = listView.getSelectionModel().getSelectedItem();
                if (selected == null || selected.trim().equals("")) {
                    new Toast("请先选择一张图片").show();
                    return;
                }
                ImageView imageview = new ImageView();
                // Same loading rule as the insert button, but the finished image goes to tracePic
                // instead.
                Image image = new Image(selected, 300, 0, true, true, true);
                imageview.setImage(image);
                image.progressProperty().addListener((obs, oldValue, newValue) -> {
                    if (newValue.doubleValue() == 1) {
                        tracePic(dialog, imageview);
                    }
                });

            });

            Button cancelButton = new Button(resources.getString("dialog.register.cancelbutton"));
            cancelButton.setOnAction(event -> dialog.hide());

            dialog.getButtons().addAll(originButton, drawButton, cancelButton);

            dialog.showAndWait();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	// snapshot of the image view with a transparent background
	private WritableImage canvasImg(ImageView imageview) {
        // The transparent fill keeps transparent areas of the image transparent in the PNG;
        // passing null lets snapshot allocate an image sized to the view's bounds.
        SnapshotParameters params;
        (params = new SnapshotParameters()).setFill(Color.TRANSPARENT);
        return imageview.snapshot(params, null);
    }
    
	// flip an selected imageView node
    private void flipPic(ImageView imageview) {
        // Cycles through the scale pairs (1,1) to (-1,1) to (1,-1) and back to (1,1). Any other
        // pair, such as (-1,-1), matches no branch and is left unchanged.
        if (imageview.getScaleX() == 1.0 && imageview.getScaleY() == 1.0) {
            imageview.setScaleX(-1);
            imageview.setScaleY(1);
        } else if (imageview.getScaleX() == -1 && imageview.getScaleY() == 1) {
            imageview.setScaleX(1);
            imageview.setScaleY(-1);
        } else if (imageview.getScaleX() == 1 && imageview.getScaleY() == -1) {
            imageview.setScaleX(1);
            imageview.setScaleY(1);
        }
    }
    
    //origin image without modify
    private void originPic(Dialog dialog, ImageView imageview) {
        // The loaded image is saved to the root directory as a PNG named by the current time in
        // milliseconds; that file name is what DraggableImage refers to and what is uploaded.
        try {
            WritableImage snapshot = canvasImg(imageview);
            File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
            ImageUtils.saveImage(snapshot, file);
            
            // The image is placed in a 50 by 50 box at the last press point on the canvas plus the
            // scroll offset. For example, a press at (40,30) with offset (100,0) gives corners
            // (140,30) and (190,80).
            DoubleProperty startX1 = new SimpleDoubleProperty(this.startX);
            DoubleProperty startY1 = new SimpleDoubleProperty(this.startY);
            DoubleProperty endX1 = new SimpleDoubleProperty(this.startX + 50);
            DoubleProperty endY1 = new SimpleDoubleProperty(this.startY + 50);
            Bounds bounds = scrollPane.getViewportBounds();
            int offsetX = (-1 * ((int) bounds.getMinX())); // -canvasMinX;
            int offsetY = (-1 * ((int) bounds.getMinY())); // -canvasMinY;
            startX1.set(startX1.doubleValue() + offsetX);
            startY1.set(startY1.doubleValue() + offsetY);
            endX1.set(endX1.doubleValue() + offsetX);
            endY1.set(endY1.doubleValue() + offsetY);
            
            DraggableImage imageNode = new DraggableImage(animationFrame,
                    startX1, startY1, endX1, endY1, file.getName());
            TheCanvas.getChildren().add(imageNode);
            this.gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
            selectDraggableObject(null, null, imageNode.getId(), false);
            // The node is recorded in the slide container with ActionType.INIT right after it is
            // selected on the canvas.
            animationFrame.putEntry(imageNode.getId(), ActionType.INIT);
            
            // The upload callback checks for a null response, then FAIL, then NOTLOGIN, which also
            // switches to the home view; only a response past all three shows its data as a toast.
            AnimationService.getInstance().uploadImage(file.getName(), SlideView.readBytes(new FileInputStream(file)), (response) -> {
                if (response == null) {
                    new Toast(resources.getString("response.fail.null")).show();
                    return;
                }
                
                if (response.getStatus() == ResponseStatus.FAIL) {
                    new Toast(response.getMessage()).show();
                    return;
                }
                
                if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                    MobileApplication.getInstance().switchView("home");
                    new Toast(resources.getString("response.fail.notlogin")).show();
                    return;
                }
                
                new Toast(response.getData()).show();
            });
        } catch (Exception ex) {
            // Any failure while saving or placing the image shows its message as a toast, and the
            // finally block closes the picker dialog in every case.
            new Toast(ex.getMessage()).show();
        } finally {
            dialog.hide();
        }
    }
    
	//man made image with default modify
    private void tracePic(Dialog dialog, ImageView imageview) {
        try {
            WritableImage snapshot = canvasImg(imageview);
            File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
            ImageUtils.saveImage(snapshot, file);
            
            // The saved PNG is sent for tracing, and the callback turns the returned coordinates
            // into free drawing nodes grouped into one composition. The same null, FAIL and
            // NOTLOGIN checks run first.
            AnimationService.getInstance().traceImage(SlideView.readBytes(new FileInputStream(file)), (response) -> {
                if (response == null) {
                    new Toast(resources.getString("response.fail.null")).show();
                    return;
                }
                
                if (response.getStatus() == ResponseStatus.FAIL) {
                    new Toast(response.getMessage()).show();
                    return;
                }
                
                if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                    MobileApplication.getInstance().switchView("home");
                    new Toast(resources.getString("response.fail.notlogin")).show();
                    return;
                }
                // Traced points are shifted only by the scroll offset, not by the press point, so
                // the traced drawing sits at the coordinates the service returned relative to the
                // visible area.
                Bounds bounds = scrollPane.getViewportBounds();
                int offsetX = (-1 * ((int) bounds.getMinX())); // -canvasMinX;
                int offsetY = (-1 * ((int) bounds.getMinY())); // -canvasMinY;
                
                List<Node> nodeList = new ArrayList<>();
                List<List<Point2D>> pathLists = new ArrayList<>();
                List<Point2D> pathList = null;
                GluonObservableList<PathCoordinate> allLines = response.getData();
                // A coordinate of type 0 starts a new path
                for (int i = 0; i < allLines.size(); i ++) {
                    PathCoordinate coord = allLines.get(i);
                    // The first coordinate always starts a path, even if its type is not 0. For
                    // example, types 0,1,1,0,1 make two paths, of three and two points.
                    if (i == 0 || coord.getType() == 0) {
                        pathList = new ArrayList<>();
                        pathLists.add(pathList);
                        pathList.add(new Point2D(offsetX + coord.getX(), offsetY + coord.getY()));
                    } else if (pathList != null)
                        pathList.add(new Point2D(offsetX + coord.getX(), offsetY + coord.getY()));
                }
                for (List<Point2D> paths : pathLists) {
                    // Paths with fewer than two points are dropped, since a single point makes no
                    // line.
                    if (paths.size() >= 2) {
                        DraggableFreeDraw freeDraw = new DraggableFreeDraw(this.animationFrame, paths, true);
                        TheCanvas.getChildren().add(freeDraw);
                        freeDraw.applyBorder(editButton.getColor(), 1, true);
                        nodeList.add(freeDraw);
                    }
                }
                try {
                    // The composition takes every traced node and is registered as a COMPOSE
                    // entry. If building it throws, the error is only printed and the free drawing
                    // nodes already added to TheCanvas stay there ungrouped.
                    DraggableComposition compose = new DraggableComposition(this.animationFrame, nodeList, 0, 0);
                    TheCanvas.getChildren().add(compose); //Add compose to TheCanvas
                    animationFrame.putEntry(compose.getId(), ActionType.COMPOSE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } catch (Exception ex) {
            new Toast(ex.getMessage()).show();
        } finally {
            dialog.hide();
        }
    }
    
    @FXML
    //Let the user pick an animation from the service and insert it into the canvas
    private void setSubAnimation(ActionEvent e) {
        // Switches to the "create" view before the fetch starts, so the view changes even if the
        // request then fails. The list dialog is built only inside the callback, after the same
        // null, FAIL and NOTLOGIN checks.
        MobileApplication.getInstance().switchView("create");
        AnimationService.getInstance().fetchAnimations(response -> {
            if (response == null) {
                new Toast(resources.getString("response.fail.null")).show();
                return;
            }

            if (response.getStatus() == ResponseStatus.FAIL) {
                new Toast(response.getMessage()).show();
                return;
            }

            if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                MobileApplication.getInstance().switchView("home");
                new Toast(resources.getString("response.fail.notlogin")).show();
                return;
            }
            
            GluonObservableList<AnimationItem> data = response.getData();
            // The list is shown without a type parameter over the response data, and each cell
            // shows only the item's name.
            ListView fileListView = new ListView(data);
            fileListView.setCellFactory(param -> new ListCell<AnimationItem>() {
                
                private ImageView imageView = new ImageView();
                
                @Override
                public void updateItem(AnimationItem listItem, boolean empty) {
                    super.updateItem(listItem, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        setText(listItem.getName());
                    }
                }
            });
            
            Dialog dialog = new Dialog();
            Label message = new Label("选择要插入的动画");
            message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
            dialog.setTitle(message);
            dialog.setContent(fileListView);
            Button okButton = new Button(resources.getString("dialog.open.okbutton"));
            okButton.setOnAction(event -> {
                ObservableList<Integer> selectedIndices;
                // With nothing selected, the dialog title is changed to an error message and the
                // dialog stays open.
                if ((selectedIndices = fileListView.getSelectionModel().getSelectedIndices()).size() == 0) {
                    message.setText(resources.getString("dialog.open.invalidFileName"));
                    return;
                }
                
                for (Integer indx : selectedIndices) {
                    AnimationItem item = data.get(indx);
                    // Each item is written to root/<name>.ffxml. The canonical-path check skips
                    // names that would resolve outside the root directory, such as ones containing
                    // "../", and shows a toast instead.
                    File rootDir = AnimationApplication.getRootDir();
                    File file = new File(rootDir, item.getName() + ".ffxml");
                    if (!isWithinDirectory(rootDir, file)) {
                        new Toast("该动画下载有误，请重试。").show();
                        continue;
                    }
                    // Add Animation
                    AnimationFileWriter.write(file, item.getFfxml(), dto -> {
                        if (dto != null) {
                            DoubleProperty startX1 = new SimpleDoubleProperty(this.startX);
                            DoubleProperty startY1 = new SimpleDoubleProperty(this.startY);
                            // Like originPic, each animation gets a 50 by 50 box at the last press
                            // point plus the scroll offset, so several selected items are stacked
                            // on the same spot.
                            DoubleProperty endX1 = new SimpleDoubleProperty(this.startX + 50);
                            DoubleProperty endY1 = new SimpleDoubleProperty(this.startY + 50);
                            Bounds bounds = scrollPane.getViewportBounds();
                            int offsetX = (-1 * ((int) bounds.getMinX())); // -canvasMinX;
                            int offsetY = (-1 * ((int) bounds.getMinY())); // -canvasMinY;
                            startX1.set(startX1.doubleValue() + offsetX);
                            startY1.set(startY1.doubleValue() + offsetY);
                            endX1.set(endX1.doubleValue() + offsetX);
                            endY1.set(endY1.doubleValue() + offsetY);
                            // split drops trailing empty strings, so a screenshot value of only
                            // "/" gives length 0; the toast is shown but insertion still goes on.
                            if (item.getScreenshot().split("/").length <= 0) {
                                new Toast("该动画下载有误，请重试。").show();
                            }
                            
                            DraggableAnimationDto animationDto = DraggableAnimationDto.gen(
                                    startX1.get(), startY1.get(), endX1.get(), endY1.get(),
                                    dto);
                            DraggableAnimationView animationNode = new DraggableAnimationView(this.animationFrame, animationDto);
                            TheCanvas.getChildren().add(animationNode);
                            
                            this.gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
                            selectDraggableObject(null, null, animationNode.getId(), false);
                            animationFrame.putEntry(animationNode.getId(), ActionType.INIT);
                        }
                    });
                }
                // The dialog closes once every selected item has been handed to the writer.
                dialog.hide();
            });
            
            Button cancelButton = new Button(resources.getString("dialog.save.cancelbutton"));
            cancelButton.setOnAction(event -> dialog.hide());
            dialog.getButtons().addAll(okButton, cancelButton);
            dialog.showAndWait();
        });
    }
    
    /** the page that the web picture dialog opens: the setting animation.picturePage */
    private static String picturePage() {
        // The system property, when set, overrides the default page.
        return System.getProperty("animation.picturePage", "https://image.baidu.com/");
    }

    /**
     * Both paths are canonicalized first, so ".." parts and symbolic links are resolved before
     * comparing. Path.startsWith compares whole name elements: /data/app/x is within /data/app,
     * but /data/apple is not. An IOException counts as outside.
     */
    private static boolean isWithinDirectory(File dir, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Only z-order changes here: drawing mode puts the overlay canvas on top so it gets mouse
     * events and shows previews, and select mode puts TheCanvas on top so its nodes get clicks.
     */
    private void switch2Draw(boolean isDraw) {
        if (isDraw) {
            canvasGo.toFront();
            TheCanvas.toBack();
        } else {
            canvasGo.toBack();
            TheCanvas.toFront();
        }
    }
    
	/*
	 * Resizes the drawing canvas and the scroll pane to fit the view,
	 * rebuilding parentPane when it has grown larger than the view.
	 */
    private void changeSize(){

        // 170 px of the view's height is kept for the toolbar and slide strip, so an 800 px view
        // gives a 630 px canvas. Before layout the size is 0 or less and the method returns
        // without changing anything.
        int canvasWidth = (int) primary.getWidth();
        int canvasHeight = (int) primary.getHeight() - 170;

        if (canvasWidth <= 0 || canvasHeight <= 0){
            return;
        }

        // When the old parentPane has grown past the available area, a new AnchorPane holding the
        // scroll pane and overlay canvas replaces it at y 100. The tool box and slide strip are
        // put back as top and bottom.
        if (parentPane != null && (parentPane.getWidth() > canvasWidth || parentPane.getHeight() > canvasHeight)){
            primary.getChildren().remove(parentPane);
            primary.getChildren().remove(toolVbox);
            primary.getChildren().remove(animationFrame);
            parentPane = new AnchorPane();
            parentPane.getChildren().addAll(scrollPane, canvasGo);
            parentPane.setLayoutX(0.0);
            parentPane.setLayoutY(100.0);
            parentPane.setPrefWidth(canvasWidth);
            parentPane.setPrefHeight(canvasHeight);
            primary.setCenter(parentPane);
            primary.setTop(toolVbox);
            primary.setBottom(animationFrame);
        }

        // Only the overlay canvas and the scroll pane are resized here; TheCanvas keeps its own
        // size.
        canvasGo.setWidth(canvasWidth);
        canvasGo.setHeight(canvasHeight);

        scrollPane.setPrefWidth(canvasWidth);
        scrollPane.setPrefHeight(canvasHeight);
    }
    
    /**
     * Wires the view once after FXML injection. gcF and the first changeSize call must come before
     * any mouse event, and the static references are published only after the first slide has been
     * appended.
     */
    public void initialize() {
        
        // On each showing the app bar gets the menu icon, the title and a button that opens the
        // SlideSetting layer registered at the end of this method.
        primary.showingProperty().addListener((obs, oldValue, newValue) -> {
            if(newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e -> MobileApplication.getInstance().getDrawer().open()));
                appBar.setTitleText(resources.getString("appbar.text"));
                appBar.getActionItems().add(MaterialDesignIcon.VIDEO_LIBRARY.button(e
                        -> getApp().showLayer("SlideSetting")));
            }
        });

        // The viewport starts centred, and with scroll bars hidden and panning off, scrolling
        // changes only when code sets the values.
        scrollPane.setVvalue(0.5);
        scrollPane.setHvalue(0.5);

        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPannable(false);

        TheCanvas.setOnScroll(event -> {
            event.consume();
        });

        // Consuming drags on TheCanvas keeps them from reaching the parent panes.
        TheCanvas.setOnMouseDragged(event -> {
            event.consume();
        });

        // Control zoom
        scrollPane.addEventFilter(ScrollEvent.ANY, (ScrollEvent event) -> {
            // Shift plus the wheel zooms in by 5% per event, and a negative delta on either axis
            // zooms out to 95%. The event is consumed whether or not Shift is held, so wheel
            // events never scroll the pane's content.
            if (event.isShiftDown()) {
                double zoomFactor = 1.05;
                double deltaY = event.getDeltaY();
                double deltaX = event.getDeltaX();
                if (deltaY < 0 || deltaX < 0){
                    zoomFactor = 0.95;
                }
                zoom(zoomFactor, event.getSceneX(), event.getSceneY());
            }
            event.consume();
        });

        // Listener change the size of the canvas
        parentPane.widthProperty().addListener((obs, oldValue, newValue) -> changeSize());
        parentPane.heightProperty().addListener((obs, oldValue, newValue) -> changeSize());
        primary.widthProperty().addListener((obs, oldValue, newValue) -> changeSize());
        primary.heightProperty().addListener((obs, oldValue, newValue) -> changeSize());

        // Defined Graphics Context
        this.gcF = canvasGo.getGraphicsContext2D();
		
		this.changeSize();

        // Both tool controls get this presenter so they can call back into it, for example through
        // getLastOneSelected or alignDraw.
        toolButton.setPresenter(this);
        editButton.setPresenter(this);
		
		//rectangle button
		Image imageRect = new Image(getClass().getResourceAsStream("/img/Restangle.png"));
		ImageView icR = new ImageView(imageRect);
		icR.setFitWidth(32);
		icR.setFitHeight(32);
		rectButton.setGraphic(icR);
		rectButton.setTooltip(new Tooltip(resources.getString("button.rectButton.tooltip")));

		//line button
		Image imageLinea = new Image(getClass().getResourceAsStream("/img/Line.png"));
		ImageView icLin = new ImageView(imageLinea);
		icLin.setFitWidth(32);
		icLin.setFitHeight(32);
		lineButton.setGraphic(icLin);
		lineButton.setTooltip(new Tooltip(resources.getString("button.lineButton.tooltip")));
		
		//oval button		
		Image imageOvalo = new Image(getClass().getResourceAsStream("/img/Circle.png"));
		ImageView icOval = new ImageView(imageOvalo);
		icOval.setFitWidth(32);
		icOval.setFitHeight(32);
		ovlButton.setGraphic(icOval);
		ovlButton.setTooltip(new Tooltip(resources.getString("button.ovlButton.tooltip")));
		
		//freely draw button		
		Image imageLapiz = new Image(getClass().getResourceAsStream("/img/Pencil-32.png"));
		ImageView icLapiz = new ImageView(imageLapiz);
		icLapiz.setFitWidth(32);
		icLapiz.setFitHeight(32);
		pencButton.setGraphic(icLapiz);
		pencButton.setTooltip(new Tooltip(resources.getString("button.pencButton.tooltip")));
		
		//text button		
		Image imageText = new Image(getClass().getResourceAsStream("/img/Edit_text.png"));
		ImageView icText = new ImageView(imageText);
		icText.setFitWidth(32);
		icText.setFitHeight(32);
		textButton.setGraphic(icText);
		textButton.setTooltip(new Tooltip(resources.getString("button.textButton.tooltip")));
		
		//animation button		
		Image imageAnimation = new Image(getClass().getResourceAsStream("/img/animation.png"));
		ImageView icAnimation = new ImageView(imageAnimation);
		icAnimation.setFitWidth(32);
		icAnimation.setFitHeight(32);
		animationButton.setGraphic(icAnimation);
		animationButton.setTooltip(new Tooltip("插入动画"));
		
		//image button		
		Image imagePicture = new Image(getClass().getResourceAsStream("/img/Picture.png"));
		ImageView icPicture = new ImageView(imagePicture);
		icPicture.setFitWidth(32);
		icPicture.setFitHeight(32);
		picButton.setGraphic(icPicture);
		picButton.setTooltip(new Tooltip(resources.getString("button.picButton.tooltip")));

		// Blue is the starting colour for new shapes until a selection echoes another colour back.
		editButton.setColor(Color.BLUE);

		TheCanvas.setOnMouseClicked(event -> {
            // A right double-click resets zoom and translation. A right single-click matches
            // neither branch and does nothing.
            if (event.getButton().equals(MouseButton.SECONDARY)) {
            	if(event.getClickCount() == 2){
                    resetZoom();
                    event.consume();
                    return;
                }
			}else {
                // Multi-select is on when Shift is held or the tool button's multi-select option
                // is set; otherwise a click that hits something deselects the rest.
                boolean isSelectMultiple = false;
                if (event.isShiftDown()) {
                    isSelectMultiple = true;
                }
                if(toolButton.isMultiSelect()){
                    isSelectMultiple = true;
                }

				Point2D p = new Point2D(event.getX(), event.getY());
                // The click is converted to screen coordinates because hitTest is given screen
                // coordinates, not canvas-local ones.
                Point2D screenCoords = TheCanvas.localToScreen(p);

                selectDraggableObject(event, screenCoords, null, isSelectMultiple);
                event.consume();
            }
        });

        // A pinch gesture passes its own zoom factor directly to zoom, around the gesture point.
        TheCanvas.setOnZoom(event -> {
            double zoomFactor = event.getZoomFactor();
            zoom(zoomFactor, event.getSceneX(), event.getSceneY());
        });

        TheCanvas.setOnScroll(event -> {
            if (event.isShiftDown()) {
                double zoomFactor = 1.05;
                double deltaY = event.getDeltaY();
                double deltaX = event.getDeltaX();
                if (deltaY < 0 || deltaX < 0) {
                    zoomFactor = 0.95;
                }
                zoom(zoomFactor, event.getSceneX(), event.getSceneY());
            }
        });

        // The slide container gets the canvas, scroll pane and thumbnail box before the first
        // slide is appended.
        animationFrame.setCanvas(TheCanvas, scrollPane);
        animationFrame.setSlideBox(slideContainer);
        animationFrame.appendSlide();
        SLIDE_CONTAINER = animationFrame;
        THE_CANVAS = TheCanvas;
        PRIMARY_PRESENTER = this;

        // Labels are read once; the combo box and echoBackWhenSelectDG compare against these same
        // strings.
        moveText = resources.getString("button.moveModel.text");
        rotateClockwiseText = resources.getString("button.rotateModel.clockwise");
        rotateAntiClockwiseText = resources.getString("button.rotateModel.anticlockwise");
        sheerText = resources.getString("button.sheerModel.text");
        flipUpDownText = resources.getString("button.flipModel.updown.text");
        flipLeftRightText = resources.getString("button.flipModel.leftright.text");
        moveModel.setItems(FXCollections.observableList(Arrays.asList(moveText, rotateClockwiseText, rotateAntiClockwiseText,
                sheerText, flipUpDownText, flipLeftRightText)));
        moveModel.setValue(moveText);

        // Both guide lines use the same dashed style, 4 px on and 3 px off, and are children of
        // TheCanvas so they follow its transform. As plain Lines they are skipped by the
        // DraggableNode loops.
        alignH = new Line();
        alignH.setStroke(Color.rgb(233, 200, 191));
        alignH.setStrokeWidth(2.0);
        alignH.getStrokeDashArray().addAll(4d, 3d);
        alignV = new Line();
        alignV.setStroke(Color.rgb(233, 200, 191));
        alignV.setStrokeWidth(2.0);
        alignV.getStrokeDashArray().addAll(4d, 3d);
        TheCanvas.getChildren().addAll(alignH, alignV);

        // The layer factory builds a new SlideSettingView each time it is called and links it back
        // to this presenter.
        this.getApp().addLayerFactory("SlideSetting", () -> {
            SlideSettingView pv = new SlideSettingView();
            pv.setPresenter(this);
            return pv.getLayer();
        });
    }
    
    /**
     * canvasBounds holds TheCanvas's scene bounds from the first zoom and sizes the clip from then
     * on. latestSelected lists previously chosen nodes, most recent first, and lastOneSelected is
     * the node echoed into the controls.
     */
    Bounds canvasBounds = null;
    List<DraggableNode> latestSelected = new ArrayList<>();
    DraggableNode lastOneSelected = null;
    
    // Reset position and scale of canvas
    private void resetZoom() {
        // Restores the identity transform and scale 1 for every draggable child; canvasBounds and
        // the parentPane clip are left as they are.
        this.TheCanvas.setTranslateX(0);
        this.TheCanvas.setTranslateY(0);
        this.TheCanvas.setScaleX(1);
        this.TheCanvas.setScaleY(1);

        for (Node child : this.TheCanvas.getChildren()){
            if (child instanceof DraggableNode){
                DraggableNode draggable = (DraggableNode) child;
                draggable.setScale(1.0);
            }
        }
    }
    
    // Zoom Function
    private void zoom(double zoomFactor, double sceneX, double sceneY) {
        // Scaling happens around the canvas centre, so the canvas is translated by -f*dx to keep
        // the point under the pointer fixed. For example, factor 1.05 with the pointer 100 px
        // right of centre gives f = 0.05: that point moves out to 105 px and the translation pulls
        // it back by 5 px.
        double oldScale = this.TheCanvas.getScaleX();
        double scale = oldScale * zoomFactor;

        double f = (scale / oldScale) - 1;
        Bounds bounds = this.TheCanvas.localToScene(this.TheCanvas.getBoundsInLocal());

        // The first zoom records the unscaled scene bounds, and every later zoom clips parentPane
        // to that width and height so the enlarged canvas does not draw outside the original area.
        if (canvasBounds == null) {
            canvasBounds = new BoundingBox(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
        }

        double dx = (sceneX - (bounds.getWidth() / 2 + bounds.getMinX()));
        double dy = (sceneY - (bounds.getHeight() / 2 + bounds.getMinY()));

        this.TheCanvas.setTranslateX(this.TheCanvas.getTranslateX() - f * dx);
        this.TheCanvas.setTranslateY(this.TheCanvas.getTranslateY() - f * dy);
        
        this.TheCanvas.setScaleX(this.TheCanvas.getScaleX() * zoomFactor);
        this.TheCanvas.setScaleY(this.TheCanvas.getScaleY() * zoomFactor);

        for (Node child : this.TheCanvas.getChildren()){
            if (child instanceof DraggableNode){
                DraggableNode draggable = (DraggableNode) child;
                // Children get the inverse of the canvas scale: at scale 2 each DraggableNode
                // receives 0.5.
                draggable.setScale(1.0/scale);
            }
        }
        
        if (canvasBounds != null) {
            parentPane.setClip(new Rectangle(0, 0, canvasBounds.getWidth(), canvasBounds.getHeight()));
        }
        // The slide container receives the new scale on both axes after each zoom.
        this.animationFrame.setScale(this.TheCanvas.getScaleX(), this.TheCanvas.getScaleY());
    }
    
    private void selectDraggableObject(MouseEvent event, Point2D screenCoords, String id, boolean isSelectMultiple){
        // Sorts every draggable child into hit and not hit. A child counts as hit if it is visible
        // and passes hitTest at the click, or if its object id equals the given id.
        List<DraggableNode> selectedList = new ArrayList<>();
        List<DraggableNode> unSelectedList = new ArrayList<>();
        for (Node child : this.TheCanvas.getChildren()){
            if (child instanceof DraggableNode){
                DraggableNode dragObj = (DraggableNode) child;

                if ((screenCoords != null && dragObj.hitTest(event, screenCoords) && child.isVisible()) ||
                        (id != null && dragObj.getObjectId().equals(id))){
                    selectedList.add(dragObj);
                } else {
                    unSelectedList.add(dragObj);
                }
            }
        }

        DraggableNode lastOneSelectedTemp = null;

        // Prefer an item that was not selected before; otherwise take one selected earlier
        for (DraggableNode latest : this.latestSelected){
            for (DraggableNode selected : selectedList){
                if (latest.equals(selected)){
                    lastOneSelectedTemp = selected;
                }
            }
        }
        
        for (DraggableNode selected : selectedList){
            if (!this.latestSelected.contains(selected)){
                lastOneSelectedTemp = selected;
            }
        }
        
        // The chosen node is selected, moved to the front of the history and echoed into the edit
        // controls.
        if (lastOneSelectedTemp != null){
            this.lastOneSelected = lastOneSelectedTemp;

            lastOneSelectedTemp.setSelected(true);
            this.latestSelected.remove(lastOneSelectedTemp);
            this.latestSelected.add(0, lastOneSelectedTemp);
            echoBackWhenSelectDG(lastOneSelectedTemp);
        }

        // Single-select deselects every other node, hit or not, but only when something was hit; a
        // click on empty space leaves the selection as it was.
        if (!isSelectMultiple && selectedList.size() > 0){
            for (DraggableNode unselected : unSelectedList){
                unselected.setSelected(false);
            }

            for (DraggableNode selected : selectedList){
                if (selected != lastOneSelectedTemp){
                    selected.setSelected(false);
                }
            }
        }
        
    }
    /**
     * Returns null until the first selection has been made.
     */
    public DraggableNode getLastOneSelected(){
        return lastOneSelected;
    }
    
    // Show stroke and strokewidth when you select a shape
    private void echoBackWhenSelectDG(DraggableNode lastOne){
        // Copies the selected node's colour, stroke or fill state, stroke width and edit mode into
        // the controls. A node with a stroke shows as not filled, and one without shows as filled.
        this.editButton.setColor(lastOne.getColor());
        
        if (lastOne.hasStroke()){
            this.editButton.setStroke(true);
            this.editButton.setFilled(false);
        } else {
            this.editButton.setStroke(false);
            this.editButton.setFilled(true);
        }
        
        this.editButton.setStrokeWidth(lastOne.getStrokeWidth());
        
        EditMode movemod = lastOne.getMode();
        
        // Each EditMode selects its matching combo label; any other mode leaves the combo box
        // unchanged.
        switch (movemod) {
            case MOVE:
                this.moveModel.setValue(moveText);
                break;
            case ROTATE_COCKWISE:
                this.moveModel.setValue(rotateClockwiseText);
                break;
            case ROTATE_UNCOCKWISE:
                this.moveModel.setValue(rotateAntiClockwiseText);
                break;
            case SHEER:
                this.moveModel.setValue(sheerText);
                break;
            case FLIP_UPDOWN:
                this.moveModel.setValue(flipUpDownText);
                break;
            case FLIP_LEFTRIGHT:
                this.moveModel.setValue(flipLeftRightText);
                break;
            default:
                break;
        }
    }
    
    /**
     * Maps the combo label back to an EditMode and shows its tip. A value matching no label keeps
     * MOVE and shows no toast, and the mode is applied to every draggable node on the canvas, not
     * only the selected one.
     */
    public void onMoveModelChanged(ActionEvent actionEvent) {
        EditMode move = EditMode.MOVE;
        if (this.moveModel.getValue().equals(moveText)){
            move = EditMode.MOVE;
            new Toast(resources.getString("button.moveModel.tip")).show();
        } else if (this.moveModel.getValue().equals(rotateClockwiseText)){
            move = EditMode.ROTATE_COCKWISE;
            new Toast(resources.getString("button.rotateModel.tip")).show();
        } else if (this.moveModel.getValue().equals(rotateAntiClockwiseText)){
            move = EditMode.ROTATE_UNCOCKWISE;
            new Toast(resources.getString("button.rotateModel.tip")).show();
        } else if (this.moveModel.getValue().equals(sheerText)){
            move = EditMode.SHEER;
            new Toast(resources.getString("button.sheerModel.tip")).show();
        } else if (this.moveModel.getValue().equals(flipUpDownText)) {
            move = EditMode.FLIP_UPDOWN;
            new Toast(resources.getString("button.flipModel.updown.tip")).show();
        } else if (this.moveModel.getValue().equals(flipLeftRightText)) {
            move = EditMode.FLIP_LEFTRIGHT;
            new Toast(resources.getString("button.flipModel.leftright.tip")).show();
        }
        
        for (Node child : this.TheCanvas.getChildren()){
            if (child instanceof DraggableNode){
                DraggableNode draggable = (DraggableNode) child;
                draggable.setMode(move);
            }
        }
    }

    /**
     * The X arguments are scene coordinates converted through alignH or alignV into TheCanvas
     * coordinates, while the fixed ends are canvas values. Within 1 px on X, alignH is drawn as a
     * vertical guide from 20 px to prefHeight minus 20; for example, a prefHeight of 600 gives 20
     * to 580, reversed when startY is not below endY.
     */
    public void alignDraw(double startX, double startY, double endX, double endY) {

        // Draw alignment line vertical
        if (aligned(startX, endX)){
            double tStartY, tEndY;
            if (startY < endY){
                tStartY = 20.0;
                tEndY = this.TheCanvas.getPrefHeight() - 20;
            } else {
                tStartY = this.TheCanvas.getPrefHeight() - 20;
                tEndY = 20.0;
            }
            Point2D startL = this.alignH.sceneToLocal(startX, tStartY);
            Point2D start = this.alignH.localToParent(startL);
            this.alignH.setStartX(start.getX());
            this.alignH.setStartY(tStartY);

            Point2D endL = this.alignH.sceneToLocal(endX, tEndY);
            Point2D end = this.alignH.localToParent(endL);
            this.alignH.setEndX(end.getX());
            this.alignH.setEndY(tEndY);
            this.alignH.setVisible(true);
            this.alignH.toFront();
        } else {
            this.alignH.setVisible(false);
        }

        // Draw alignment line horizontal
        if (aligned(startY, endY)){
            // The horizontal guide is built the same way on alignV, spanning from 20 px to
            // prefWidth minus 20, with its Y ends converted from scene coordinates.
            double tStartX, tEndX;
            if (startX < endX){
                tStartX = 20.0;
                tEndX = this.TheCanvas.getPrefWidth() - 20;
            } else {
                tStartX = this.TheCanvas.getPrefWidth() - 20;
                tEndX = 20.0;
            }

            Point2D startL = this.alignV.sceneToLocal(tStartX, startY);
            Point2D start = this.alignV.localToParent(startL);
            this.alignV.setStartX(tStartX);
            this.alignV.setStartY(start.getY());

            Point2D endL = this.alignV.sceneToLocal(tEndX, endY);
            Point2D end = this.alignV.localToParent(endL);
            this.alignV.setEndX(tEndX);
            this.alignV.setEndY(end.getY());
            this.alignV.setVisible(true);
            this.alignV.toFront();
        } else {
            this.alignV.setVisible(false);
        }
    }

    /**
     * Hides both guides without moving them; the next alignDraw repositions them.
     */
    public void hideAlign(){
        this.alignH.setVisible(false);
        this.alignV.setVisible(false);
    }

    /**
     * The test is strict: 10.0 and 10.9 count as aligned, but 10 and 11 do not.
     */
    protected boolean aligned(double source, double target){
        if(Math.abs(source - target) < 1.0){
            return true;
        }
        return false;
    }
    
    /**
     * Reports whether the anchor checkbox on the tool button is ticked.
     */
    public boolean getStickOption(){
        return toolButton.getAnchorBox().isSelected();
    }
    
    public AnchorPane getTheCanvas(){
        return this.TheCanvas;
    }
    
    public SlideDocument getSlideHandler(){
        return this.animationFrame;
    }
    
    public ScrollPane getScrollPane(){
        return this.scrollPane;
    }
    
    /**
     * Exposes the protected getApp result to other classes.
     */
    public MobileApplication getPPApp(){
        return getApp();
    }
    
    public boolean isRecordPath(){
        return toolButton.isRecordPath();
    }
    
    public boolean isRecordRotate(){
        return toolButton.isRecordRotate();
    }
    
    public void changeBackGround(Color color){
        // Each channel from 0 to 1 is scaled to 0 to 255, truncated and written as two hex digits,
        // and alpha is dropped. For example, red 1.0, green 0.5, blue 0 gives "#ff7f00", which is
        // also passed to the slide so both show the same colour.
        String webFormat = String.format("#%02x%02x%02x", (int) (255 * color.getRed()), (int) (255 * color.getGreen()), (int) (255 * color.getBlue()));
        this.TheCanvas.setStyle("-fx-background-color: " + webFormat + ";");
        this.animationFrame.setSlideBackground(webFormat);
    }
    
    /**
     * Copy, paste and delete are handled by the edit button; the presenter only forwards the
     * calls.
     */
    public void copy(){
        this.editButton.copy();
    }
    
    public void paste(){
        this.editButton.paste();
    }
    
    public void delete(){
        this.editButton.delete();
    }
    
}
