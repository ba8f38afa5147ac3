/*
 * Builds a drop-down tool menu whose settings other code reads through the getters and whose
 * actions work directly on the presenter's canvas. The selection-mode radios keep the multiSelect
 * flag, and the anchor, path and rotation check boxes are read live. The action items group or
 * ungroup selected nodes, replay a path, hide or show nodes, and reset zoom. setPresenter caches
 * the presenter, its slide document and its canvas, so it must be called before any item is used.
 */
package com.jalderel.animation.views.primary;

import i18n.BundleProvider;
import app.animation.DraggableComposition;
import app.animation.DraggableObject;
import action.ActionType;
import canvas.DraggableNode;
import canvas.SlideDocument;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

public class ToolButton extends MenuButton {

	private ResourceBundle bundle = BundleProvider.getBundle();
	private RadioButton singleSelectRadio;
	private RadioButton multiSelectRadio;
	private CheckBox anchorBox;
	private CheckBox recordPathBox;
	private CheckBox recordRotateBox;
	/**
	 * Set only by the radio handlers, which fire on user clicks; isMultiSelect reports it.
	 */
	private boolean multiSelect = false;
	/**
	 * Toggle state of the visibility item: false means the next click hides, true means the next
	 * click shows.
	 */
	private boolean hidden = false;
	private SlideDocument slideHandler;
	private AnchorPane canvas;
	private PrimaryPresenter presenter;

	public ToolButton() {

		//1.设置单选/多选状态
		ToggleGroup tg = new ToggleGroup();
		singleSelectRadio = new RadioButton(bundle.getString("button.singleSelect.txt"));
		singleSelectRadio.setSelected(true);
		singleSelectRadio.setToggleGroup(tg);
		// The handler runs only when the user picks this radio, so the flag follows the last radio
		// clicked.
		singleSelectRadio.setOnAction(t -> {
			if (singleSelectRadio.isSelected()) {
				multiSelect = false;
			} else {
				multiSelect = true;
			}
		});

		multiSelectRadio = new RadioButton(bundle.getString("button.multiSelect.text"));
		multiSelectRadio.setToggleGroup(tg);
		multiSelectRadio.setOnAction(t -> {
			if (multiSelectRadio.isSelected()) {
				multiSelect = true;
			} else {
				multiSelect = false;
			}
		});

		//2.组装动画
		CustomMenuItem composeItem = new CustomMenuItem(new HBox(MaterialDesignIcon.COLLECTIONS.graphic(),
				new Label(bundle.getString("button.composeButton.text"))), true);
		composeItem.setOnAction(t -> {
			// 遍历整个canvas,找出已固定的元素
			List<Node> nodes = new ArrayList<Node>();
			// Only selected DraggableNode children of the canvas are gathered, in the canvas's
			// child order.
			for (Node n : canvas.getChildren())
				if (n instanceof DraggableNode && ((DraggableNode) n).isSelected()) {
					nodes.add(n);
				}
			// Exactly one selected composition means ungroup: its members are deselected and moved
			// to the canvas, and the composition is removed. Any other non-empty selection, e.g.
			// two shapes, or a shape plus a composition, is wrapped in a new composition at 0,0.
			if (nodes.size() == 1 && nodes.get(0) instanceof DraggableComposition) {
				DraggableComposition dc = (DraggableComposition) nodes.get(0);
				if (dc.getChildren().size() > 0) {
					List<Node> retrieved = dc.getChildNodes();
					for (Node m : retrieved) {
						if (m instanceof DraggableNode)
							((DraggableNode) m).setSelected(false);
					}
					// Members are detached from the composition before they are added to the
					// canvas, since a JavaFX node can have only one parent at a time.
					dc.getChildren().removeAll(retrieved);
					canvas.getChildren().addAll(retrieved);
				}
				canvas.getChildren().remove(dc);
			} else {
				if (nodes.size() > 0) {
					DraggableComposition dc;
					try {
						dc = new DraggableComposition(slideHandler, nodes, 0, 0);
						canvas.getChildren().add(dc);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			// A COMPOSE entry with no object id is logged after every click, including when
			// nothing was selected.
			slideHandler.putEntry(null, ActionType.COMPOSE);
		});

		//3.路径回溯
		CustomMenuItem pathRecoveryItem = new CustomMenuItem(new HBox(
				MaterialDesignIcon.SUBDIRECTORY_ARROW_LEFT.graphic(), new Label(bundle.getString("button.pathRecoveryButton.text"))), true);
		pathRecoveryItem.setOnAction(t -> {
			// Asks the slide document to restore the last selected node by its id; without a
			// selection the click does nothing.
			if (presenter.getLastOneSelected() != null)
				slideHandler.restoreObject(presenter.getLastOneSelected().getObjectId());
		});

		//4.显示切换
		CustomMenuItem showItem = new CustomMenuItem(new HBox(MaterialDesignIcon.VISIBILITY.graphic(),
				new Label(bundle.getString("button.showButton.text"))), true);
		showItem.setOnAction(t -> {
			if (hidden) {
				// Showing makes every canvas child visible, not only those hidden earlier, while
				// hiding touches only selected DraggableObject nodes; compositions go through
				// setShown instead of setVisible.
				for (Node node : canvas.getChildren()) {
					if (node instanceof DraggableComposition) {
						((DraggableComposition) node).setShown(true);
					} else {
						node.setVisible(true);
					}

				}
			} else {
				for (Node node : canvas.getChildren()) {
					if (node instanceof DraggableObject) {
						DraggableObject d = (DraggableObject) node;
						if (d.isSelected()) {
							if (d instanceof DraggableComposition)
								((DraggableComposition) node).setShown(false);
							else
								node.setVisible(false);
						}
					}
				}
			}
			// The flag flips even when nothing was hidden, so the click after that shows all
			// children.
			hidden = !hidden;
		});
		//仅对已经固定于画面的结点有效。

		//5.锚点绑定
		anchorBox = new CheckBox(bundle.getString("anchor.bind.text"));
		// Only checking the box shows the explanatory toast; unchecking it shows nothing.
		anchorBox.selectedProperty().addListener((obs, ov, nv) -> {
			if (nv) {
				Toast toast = new Toast(bundle.getString("anchor.bind.desc"));
				toast.show();
			}
		});

		CustomMenuItem anchorItem = new CustomMenuItem(new HBox(
				anchorBox), true);
		Tooltip tooltip = new Tooltip(bundle.getString("anchor.bind.title"));
		Tooltip.install(anchorBox, tooltip);

		//6. 恢复画布和节点大小。
		CustomMenuItem sizeItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.ASPECT_RATIO.graphic(), 
						new Label(bundle.getString("button.init.size"))), true);
		sizeItem.setOnAction(t -> {

			// Resets the canvas pan and zoom and the scale of each DraggableNode child; other
			// nodes keep their transforms.
			canvas.setTranslateX(0);
			canvas.setTranslateY(0);
			canvas.setScaleX(1);
			canvas.setScaleY(1);
			
			for (Node n : canvas.getChildren()) {
				if (n instanceof DraggableNode) {
					DraggableNode dn = (DraggableNode) n;
					dn.setScale(1);
				}
			}

		});

		//7. 录制运动路径
		recordPathBox = new CheckBox(bundle.getString("button.record.path"));
		
		CustomMenuItem recordPathItem = new CustomMenuItem(new HBox(
				recordPathBox), true);

		//8.录制旋转
		recordRotateBox = new CheckBox(bundle.getString("button.record.rotate"));
		CustomMenuItem recordRotateItem = new CustomMenuItem(new HBox(
				recordRotateBox), true);

		this.getItems().addAll(
				new CustomMenuItem(singleSelectRadio, true),
				new CustomMenuItem(multiSelectRadio, true),
				anchorItem,
				recordPathItem, 
				recordRotateItem, 
				pathRecoveryItem, 
				composeItem, 
				showItem, 
				sizeItem);

	}

	public final void setPresenter(PrimaryPresenter presenter) {
		this.presenter = presenter;
		this.slideHandler = presenter.getSlideHandler();
		// The canvas is captured once here, so compose, show and reset act on the canvas the
		// presenter returned at this call.
		this.canvas = presenter.getTheCanvas();
	}

	public final CheckBox getAnchorBox() {
		return anchorBox;
	}

	public final boolean isMultiSelect() {
		return multiSelect;
	}
	
	/**
	 * Read from the check box on each call, so callers see the current state without a listener.
	 */
	public final boolean isRecordPath() {
		return recordPathBox.isSelected();
	}
	
	public final boolean isRecordRotate() {
		return recordRotateBox.isSelected();
	}

}
