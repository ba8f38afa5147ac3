/*
 * Builds a drop-down edit menu whose items act on the node the presenter reports as last selected
 * and on the slide document's history. The colour picker, the stroke/fill radios and the size
 * field all feed applyColor, which repaints the selected node or, when no usable node is selected,
 * the background. Copy keeps the node's DTO in a one-shot clipboard that paste turns into a placed
 * node. Delete, send-to-back and paste each log an entry with the slide document. setPresenter
 * must run before any item is used, because every handler reaches the presenter or slide document
 * through fields it fills.
 */
package com.jalderel.animation.views.primary;

import i18n.BundleProvider;
import app.animation.DraggableComposition;
import app.animation.DraggableObject;
import action.ActionType;
import canvas.DraggableNode;
import canvas.SlideDocument;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * 编辑主按钮：颜色、画笔粗细、撤销/重做、复制/粘贴、放置底层与删除。
 */
public class EditButton extends MenuButton {

	/**
	 * Width that applyColor passes for both fill and border; it is replaced only by the size
	 * button with a finite positive value or by setStrokeWidth.
	 */
	private double strokeWidth = 5;
	/**
	 * color and filled record the last choice applied to a selected node; they are not updated
	 * when the click only changes the background.
	 */
	private Color color = Color.BLUE;
	private boolean filled = false;

	private ResourceBundle bundle = BundleProvider.getBundle();

	private ColorPicker colorPicker;
	private RadioButton strokeRadio, fillRadio;
	private TextField sizeField;
	private SlideDocument slideHandler;
	private PrimaryPresenter presenter;
	//复制的节点数据
	private DraggableObjectDto clipboard;

	public EditButton() {

		colorPicker = new ColorPicker();
		colorPicker.setPrefSize(160, 35);

		//颜色模式
		ToggleGroup tg = new ToggleGroup();

		//1,画笔颜色控件
		strokeRadio = new RadioButton(bundle.getString("button.strokeRB.text"));
		// Stroke mode is the default, so applyColor paints borders until the fill radio is picked;
		// the shared toggle group keeps the two modes exclusive.
		strokeRadio.setSelected(true);
		strokeRadio.setToggleGroup(tg);

		//2,填充颜色控件
		fillRadio = new RadioButton(bundle.getString("button.fillRB.text"));
		fillRadio.setToggleGroup(tg);

		//3,画笔粗细控件
		Label linewidthLabel = new Label("大小");
		sizeField = new TextField("1");
		sizeField.setPrefWidth(100);
		sizeField.setMaxWidth(100);

		Button sizeButton = MaterialDesignIcon.DONE.button();
		sizeButton.setOnAction(t -> {
			try {
				// Example: "2.5" becomes the new width and is applied at once, while "0", "-3",
				// "abc", "NaN" or "Infinity" all end in the toast and leave strokeWidth unchanged;
				// the NaN and infinity tests are needed because parseDouble accepts those words.
				double width = Double.parseDouble(sizeField.getText());
				if (width <= 0 || Double.isNaN(width) || Double.isInfinite(width))
					throw new NumberFormatException();
				strokeWidth = width;
				applyColor();
			} catch (NumberFormatException e) {
				new Toast("必须是数字").show();
			}
			t.consume();
		});

		// The true flag hides the menu after a click on the item, while the colour picker and
		// radios below use false so the menu stays open while they are adjusted.
		CustomMenuItem sizeItem = new CustomMenuItem(
				new HBox(linewidthLabel, sizeField, sizeButton), true);
		//4.撤销按钮
		CustomMenuItem undoItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.UNDO.graphic(), new Label(bundle.getString("button.undoButton.text"))), true);
		undoItem.setOnAction(t -> {
			slideHandler.undo();
		});
		//5.重做按钮
		CustomMenuItem redoItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.REDO.graphic(), new Label(bundle.getString("button.redoButton.text"))), true);
		redoItem.setOnAction(t -> {
			slideHandler.redo();
		});
		//6.拷贝按钮
		CustomMenuItem copyItem = new CustomMenuItem(new HBox(MaterialDesignIcon.CONTENT_COPY.graphic(),
				new Label(bundle.getString("button.copyButton.text"))), true);
		copyItem.setOnAction(t -> {
			copy();
		});
		//7.粘贴按钮
		CustomMenuItem pasteItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.CONTENT_PASTE.graphic(), new Label(bundle.getString("button.pasteButton.text"))), true);
		pasteItem.setOnAction(t -> {
			paste();
		});
		//8.底层按钮
		CustomMenuItem backItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.BORDER_BOTTOM.graphic(), new Label("放置底层")), true);
		backItem.setOnAction(t -> {
			// Send-to-back moves the node behind its siblings, a composition also pushes its
			// active member back, and the change is logged as an INIT entry keyed by the object's
			// id.
			DraggableNode selected = presenter.getLastOneSelected();
			if (selected != null) {
				((DraggableObject) selected).toBack();
				if (selected instanceof DraggableComposition) {
					((DraggableComposition) selected).sendActiveToBack();
				}
				slideHandler.putEntry(selected.getObjectId(), ActionType.INIT);
			}
		});
		//9.删除按钮
		CustomMenuItem deleteItem = new CustomMenuItem(new HBox(MaterialDesignIcon.DELETE.graphic(),
				new Label("删除(CTRL+DEL)")), true);
		deleteItem.setOnAction(t -> {
			delete();
		});

		// The menu shows delete before send-to-back, which differs from the order the items are
		// built above.
		this.getItems().addAll(new CustomMenuItem(colorPicker, false), new CustomMenuItem(
				strokeRadio, false), new CustomMenuItem(fillRadio, false), sizeItem, undoItem, redoItem, copyItem,
				pasteItem, deleteItem, backItem);

		// Any change of colour or mode is applied at once, so switching the radio recolours the
		// selection with the current picker value.
		colorPicker.setOnAction(t -> {
			applyColor();
		});

		strokeRadio.setOnAction(t -> {
			applyColor();
		});

		fillRadio.setOnAction(t -> {
			applyColor();
		});
	}

	public final void setPresenter(PrimaryPresenter presenter) {
		this.presenter = presenter;
		// The slide document is cached from the presenter, so a different presenter has to be
		// passed in again through this method.
		this.slideHandler = presenter.getSlideHandler();
	}

	public final void paste() {
		if (clipboard != null) {
			// The clipboard is cleared after one paste, so a second paste needs a fresh copy and
			// otherwise shows the failure toast; the new node is logged as INIT so the history
			// records it.
			DraggableNode pasted = DraggableObject.loadPlacedNode(slideHandler, presenter.getTheCanvas(), clipboard);
			clipboard = null;
			slideHandler.putEntry(pasted.getObjectId(), ActionType.INIT);
			new Toast(bundle.getString("button.pasteButton.success")).show();
		} else {
			new Toast(bundle.getString("button.pasteButton.failed")).show();
		}
	}

	public final void copy() {
		DraggableNode selected = presenter.getLastOneSelected();
		if (selected == null)
			return;
		// With no selection the method returns early: the clipboard keeps its previous content and
		// no toast appears.
		clipboard = selected.getDto();
		new Toast(bundle.getString("button.copyButton.success")).show();
	}

	public final void delete() {
		DraggableNode selected = presenter.getLastOneSelected();
		if (selected == null)
			return;
		if (!(selected instanceof DraggableObject)) {
			return;
		} else {
			DraggableObject draggable = (DraggableObject) selected;
			// A composition removes its own selected members rather than itself, and a plain
			// object is removed only when its parent is an AnchorPane; the DELETE entry is logged
			// in both cases.
			if (selected instanceof DraggableComposition) {
				((DraggableComposition) selected).removeSelected();
			} else {
				if (draggable.getParent() instanceof AnchorPane)
					((AnchorPane) draggable.getParent()).getChildren().remove(draggable);
			}
			slideHandler.putEntry(selected.getObjectId(), ActionType.DELETE);
		}
	}

	private void applyColor() {
		// 如果有被选中的,则改变其颜色,否则,改变背景颜色
		DraggableNode last = presenter.getLastOneSelected();
		// A node counts only if it is still selected and still has a parent, so a node already
		// removed from the scene graph falls through to the background branch.
		if (last != null && last.isSelected() && ((Node) last).getParent() != null) {
			color = colorPicker.getValue();
			if (fillRadio.isSelected()) {
				filled = true;
				last.applyFill(color, strokeWidth, true);
			} else {
				filled = false;
				last.applyBorder(color, strokeWidth, true);
			}
		} else {
			presenter.changeBackGround(colorPicker.getValue());
		}
	}

	public final Color getColor() {
		return color;
	}

	public final void setColor(Color color) {
		this.color = color;
		this.colorPicker.setValue(color);
	}

	/**
	 * Clearing strokeRadio can leave the toggle group with no selection; applyColor then still
	 * paints borders, because it checks only fillRadio.
	 */
	public final void setStroke(boolean stroke) {
		this.strokeRadio.setSelected(stroke);
	}

	public final boolean isFilled() {
		return filled;
	}

	/**
	 * Unlike applyColor, this sets filled and the radio without painting anything.
	 */
	public final void setFilled(boolean filled) {
		this.filled = filled;
		this.fillRadio.setSelected(filled);
	}

	public final double getStrokeWidth() {
		return strokeWidth;
	}

	public final void setStrokeWidth(double strokeWidth) {
		this.strokeWidth = strokeWidth;
		// The width is shown with Java's double formatting, so 3 appears as "3.0", which the size
		// button parses back to the same value.
		this.sizeField.setText(strokeWidth + "");
	}

}
