/*
 * Rewrites an item stack's display description so it holds one managed tooltip block built from a
 * freshly generated message, while keeping the rest of the existing description. updateHyGunsBlock
 * reads the current name and description and uses inspectExistingBlocks to count the managed
 * blocks already there. It returns the stack unchanged when a single top-level block already
 * renders the same as the new one and no legacy metadata keys remain. Otherwise merge strips
 * managed blocks and tooltip-prefixed messages, then puts the new block where the first old one
 * stood. Block detection walks FormattedMessage trees through both children and messageParams,
 * stripping rewrites only children, and comparison uses canonical snapshot strings.
 */
package com.quadara.hygunsplugin.gameplay.tooltip;

import com.dalvania.core.support.hytale.ItemStackUtils;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

final class TooltipManager {

	private static final String HYGUNS_TOOLTIP_PREFIX = "server.hyguns.tooltip.";

	private TooltipManager() {
	}

	/**
	 * Same as the five-argument form with no extra marker ids, so only the built-in marker ids
	 * identify a managed block.
	 */
	@Nonnull
	static ItemStack updateHyGunsBlock(
			@Nonnull Ref<EntityStore> playerRef,
			@Nonnull ItemStack stack,
			@Nonnull Message generated,
			@Nullable Collection<String> legacyMetadataKeys
	) {
		return updateHyGunsBlock(playerRef, stack, generated, legacyMetadataKeys, List.of());
	}

	@Nonnull
	static ItemStack updateHyGunsBlock(
			@Nonnull Ref<EntityStore> playerRef,
			@Nonnull ItemStack stack,
			@Nonnull Message generated,
			@Nullable Collection<String> legacyMetadataKeys,
			@Nullable Collection<String> additionalMarkerMessageIds
	) {
		// An empty stack is returned as is, before any metadata is read.
		if (ItemStack.isEmpty(stack)) {
			return stack;
		}

		ItemDisplayMetadata currentDisplay = stack.getFromMetadataOrNull(ItemDisplayMetadata.KEYED_CODEC);
		// Stored display values win; the stack's display name and the translated asset description
		// are only fallbacks, so the first update of a fresh item starts from the asset text.
		Message name = currentDisplay != null && currentDisplay.getName() != null
				? currentDisplay.getName()
				: stack.getDisplayName();
		Message currentDescription = currentDisplay != null && currentDisplay.getDescription() != null
				? currentDisplay.getDescription()
				: TooltipDisplaySupport.translatedAssetDescription(stack);
		ExistingBlocks existingBlocks = inspectExistingBlocks(currentDescription, additionalMarkerMessageIds);
		// The update is skipped only when no legacy key is left to clean, exactly one managed
		// block exists and it is a direct child, and its snapshot equals the new one. A
		// description without children is inspected with topLevel false, so it never qualifies and
		// is always rewritten.
		if (!hasMetadataKeys(stack, legacyMetadataKeys)
				&& existingBlocks.canSkipUpdate()
				&& existingBlocks.firstSnapshot().equals(snapshot(generated.getFormattedMessage()))) {
			return stack;
		}
		Message mergedDescription = merge(currentDescription, generated, additionalMarkerMessageIds);

		ItemDisplayMetadata nextDisplay = new ItemDisplayMetadata(name, mergedDescription);
		// Legacy keys are passed for removal on every rewrite, not only when hasMetadataKeys found
		// them.
		ItemStack cleaned = ItemStackUtils.withoutMetadataKeys(stack, legacyMetadataKeys);
		return ItemStackUtils.withDisplayMetadata(cleaned, nextDisplay);
	}

	/**
	 * Builds the new description as a flat list of parts: the old parts with managed blocks
	 * removed, plus the new block at the slot of the first removed block, or at the end if none
	 * was removed. Example: parts [A, B, C] where B is a managed block drop B and set the index to
	 * 1, giving [A, newline plus generated, C].
	 */
	@Nonnull
	private static Message merge(
			@Nullable Message currentDescription,
			@Nonnull Message generated,
			@Nullable Collection<String> additionalMarkerMessageIds
	) {
		List<Message> children = new ArrayList<>();
		int insertionIndex = -1;

		// A null or empty description contributes nothing, so the new block becomes the whole
		// description with no leading newline.
		if (currentDescription != null && !isEmpty(currentDescription)) {
			List<Message> currentChildren = currentDescription.getChildren();
			// A description with no children is stripped as a single tree; if anything was
			// removed, the block is placed first, before the remaining text.
			if (currentChildren.isEmpty()) {
				StripResult stripped = strip(currentDescription, additionalMarkerMessageIds);
				if (!stripped.empty()) {
					children.add(stripped.message());
				}
				if (stripped.removed()) {
					insertionIndex = 0;
				}
			} else {
				for (Message child : currentChildren) {
					// Only the first managed block fixes the insertion index; later ones are
					// dropped without moving it.
					if (isManagedHyGunsBlock(child, additionalMarkerMessageIds)) {
						if (insertionIndex < 0) {
							insertionIndex = children.size();
						}
						continue;
					}

					StripResult stripped = strip(child, additionalMarkerMessageIds);
					if (stripped.removed() && insertionIndex < 0) {
						// A child that only held a nested block is kept in stripped form, so the
						// new block goes right after it. Example: with two kept children, the
						// third child loses a nested block, and the index becomes 3, after that
						// child. A child stripped to nothing is dropped, and the block takes its
						// place.
						insertionIndex = stripped.empty() ? children.size() : children.size() + 1;
					}
					if (!stripped.empty()) {
						children.add(stripped.message());
					}
				}
			}
		}

		// The index never points past the end; the clamp keeps it within the children.
		int targetIndex = insertionIndex >= 0
				? Math.min(insertionIndex, children.size())
				: children.size();
		Message generatedBlock = Message.empty();
		// A newline separates the block from any part before it; at index 0 there is nothing to
		// separate.
		if (targetIndex > 0) {
			generatedBlock.insert("\n");
		}
		generatedBlock.insert(generated);

		children.add(targetIndex, generatedBlock);

		// Parts are inserted one by one into a fresh empty message, in list order.
		Message out = Message.empty();
		for (Message child : children) {
			out.insert(child);
		}
		return out;
	}

	/**
	 * Counts managed blocks in the description and records the snapshot of the first one. Only
	 * direct children of a description that has children count as top level; blocks nested deeper,
	 * or in a childless description, add to the total alone.
	 */
	@Nonnull
	private static ExistingBlocks inspectExistingBlocks(
			@Nullable Message description,
			@Nullable Collection<String> additionalMarkerMessageIds
	) {
		if (description == null) {
			return ExistingBlocks.empty();
		}

		ExistingBlocksAccumulator accumulator = new ExistingBlocksAccumulator();
		List<Message> children = description.getChildren();
		if (children.isEmpty()) {
			inspectExistingBlocks(description.getFormattedMessage(), additionalMarkerMessageIds, false, accumulator);
		} else {
			for (Message child : children) {
				inspectExistingBlocks(child.getFormattedMessage(), additionalMarkerMessageIds, true, accumulator);
			}
		}
		return accumulator.toExistingBlocks();
	}

	private static void inspectExistingBlocks(
			@Nullable FormattedMessage message,
			@Nullable Collection<String> additionalMarkerMessageIds,
			boolean topLevel,
			@Nonnull ExistingBlocksAccumulator accumulator
	) {
		if (message == null) {
			return;
		}

		// A managed block is recorded whole and not searched further, so markers inside it are not
		// counted again.
		if (isManagedHyGunsBlock(message, additionalMarkerMessageIds)) {
			accumulator.add(snapshot(message), topLevel);
			return;
		}

		if (message.children != null) {
			for (FormattedMessage child : message.children) {
				inspectExistingBlocks(child, additionalMarkerMessageIds, false, accumulator);
			}
		}
		// Parameter messages are searched too, so a block used as a parameter still raises the
		// count and prevents the skip.
		if (message.messageParams != null) {
			for (FormattedMessage child : message.messageParams.values()) {
				inspectExistingBlocks(child, additionalMarkerMessageIds, false, accumulator);
			}
		}
	}

	/**
	 * A message with no formatted content is returned as is with removed false; StripResult.empty
	 * then reports it as empty, so merge drops it.
	 */
	@Nonnull
	private static StripResult strip(
			@Nonnull Message message,
			@Nullable Collection<String> additionalMarkerMessageIds
	) {
		FormattedMessage formatted = message.getFormattedMessage();
		if (formatted == null) {
			return new StripResult(message, false);
		}

		StripFormattedResult result = strip(formatted, additionalMarkerMessageIds);
		if (result.empty()) {
			return new StripResult(Message.empty(), result.removed());
		}
		return new StripResult(new Message(result.message()), result.removed());
	}

	@Nonnull
	private static StripFormattedResult strip(
			@Nonnull FormattedMessage message,
			@Nullable Collection<String> additionalMarkerMessageIds
	) {
		// Any node whose own id has the tooltip prefix is removed with its whole subtree, whether
		// or not it counts as a managed block.
		if (isHyGunsTooltipMessage(message)) {
			return new StripFormattedResult(null, true);
		}

		// Only children are rewritten on the copy; messageParams keep whatever the copy
		// constructor gave them.
		FormattedMessage copy = new FormattedMessage(message);
		boolean removed = false;

		if (message.children != null && message.children.length > 0) {
			List<FormattedMessage> keptChildren = new ArrayList<>(message.children.length);
			for (FormattedMessage child : message.children) {
				if (isManagedHyGunsBlock(child, additionalMarkerMessageIds)) {
					removed = true;
					continue;
				}

				StripFormattedResult stripped = strip(child, additionalMarkerMessageIds);
				removed |= stripped.removed();
				if (!stripped.empty()) {
					keptChildren.add(stripped.message());
				}
			}
			// With every child removed, children becomes null rather than an empty array; the node
			// itself is kept, so a text node survives even if all its children go.
			copy.children = keptChildren.isEmpty() ? null : keptChildren.toArray(FormattedMessage[]::new);
		}

		return new StripFormattedResult(copy, removed);
	}

	private static boolean containsHyGunsTooltip(@Nullable Message message) {
		return message != null && containsHyGunsTooltip(message.getFormattedMessage());
	}

	private static boolean containsHyGunsTooltip(@Nullable FormattedMessage message) {
		if (message == null) {
			return false;
		}

		if (isHyGunsTooltipMessage(message)) {
			return true;
		}

		if (message.children != null) {
			for (FormattedMessage child : message.children) {
				if (containsHyGunsTooltip(child)) {
					return true;
				}
			}
		}

		if (message.messageParams != null) {
			for (FormattedMessage child : message.messageParams.values()) {
				if (containsHyGunsTooltip(child)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Managed when the tree has a marker id and no item asset description id, or when it has a
	 * tooltip-prefix id and every id in it has that prefix. Example: a node with the ammo stat id
	 * and only raw text under it passes the first test; a node pairing a modifier id with an item
	 * description id fails both, so strip descends into it instead.
	 */
	private static boolean isManagedHyGunsBlock(
			@Nullable Message message,
			@Nullable Collection<String> additionalMarkerMessageIds
	) {
		return message != null && isManagedHyGunsBlock(message.getFormattedMessage(), additionalMarkerMessageIds);
	}

	private static boolean isManagedHyGunsBlock(
			@Nullable FormattedMessage message,
			@Nullable Collection<String> additionalMarkerMessageIds
	) {
		return (containsManagedBlockMarker(message, additionalMarkerMessageIds)
				&& !containsAssetDescription(message))
				|| (containsHyGunsTooltip(message) && !containsNonHyGunsMessageId(message));
	}

	/**
	 * Markers are the ammo stat id, the attachments header id, any modifier-prefixed id, and any
	 * id in the caller's extra set; one match anywhere in children or params is enough.
	 */
	private static boolean containsManagedBlockMarker(
			@Nullable FormattedMessage message,
			@Nullable Collection<String> additionalMarkerMessageIds
	) {
		if (message == null) {
			return false;
		}

		if (message.messageId != null && (
				message.messageId.equals("server.hyguns.tooltip.stat.ammo")
						|| message.messageId.equals("server.hyguns.tooltip.attachments.header")
						|| message.messageId.startsWith("server.hyguns.tooltip.modifier."))) {
			return true;
		}

		if (message.messageId != null
				&& additionalMarkerMessageIds != null
				&& additionalMarkerMessageIds.contains(message.messageId)) {
			return true;
		}

		if (message.children != null) {
			for (FormattedMessage child : message.children) {
				if (containsManagedBlockMarker(child, additionalMarkerMessageIds)) {
					return true;
				}
			}
		}
		if (message.messageParams != null) {
			for (FormattedMessage child : message.messageParams.values()) {
				if (containsManagedBlockMarker(child, additionalMarkerMessageIds)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean containsAssetDescription(@Nullable FormattedMessage message) {
		if (message == null) {
			return false;
		}

		if (message.messageId != null
				&& message.messageId.startsWith("server.items.")
				&& message.messageId.endsWith(".description")) {
			return true;
		}

		if (message.children != null) {
			for (FormattedMessage child : message.children) {
				if (containsAssetDescription(child)) {
					return true;
				}
			}
		}
		if (message.messageParams != null) {
			for (FormattedMessage child : message.messageParams.values()) {
				if (containsAssetDescription(child)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Nodes without an id, such as raw text, never count, so plain text inside a block does not
	 * disqualify it.
	 */
	private static boolean containsNonHyGunsMessageId(@Nullable FormattedMessage message) {
		if (message == null) {
			return false;
		}

		if (message.messageId != null && !message.messageId.startsWith(HYGUNS_TOOLTIP_PREFIX)) {
			return true;
		}

		if (message.children != null) {
			for (FormattedMessage child : message.children) {
				if (containsNonHyGunsMessageId(child)) {
					return true;
				}
			}
		}
		if (message.messageParams != null) {
			for (FormattedMessage child : message.messageParams.values()) {
				if (containsNonHyGunsMessageId(child)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean isHyGunsTooltipMessage(@Nullable FormattedMessage message) {
		return message != null
				&& message.messageId != null
				&& message.messageId.startsWith(HYGUNS_TOOLTIP_PREFIX);
	}

	/**
	 * Styling fields are not checked, so a node with only a color and nothing else counts as
	 * empty.
	 */
	private static boolean isEmpty(@Nonnull Message message) {
		FormattedMessage formatted = message.getFormattedMessage();
		return formatted == null
				|| (formatted.rawText == null
						&& formatted.messageId == null
						&& (formatted.children == null || formatted.children.length == 0)
						&& (formatted.params == null || formatted.params.isEmpty())
						&& (formatted.messageParams == null || formatted.messageParams.isEmpty()));
	}

	/**
	 * Renders a tree as a canonical string for equality: null parts are omitted, param keys are
	 * sorted so map order does not matter, and content-free wrappers are flattened. Example: a
	 * node with only id x renders as {id=x;}.
	 */
	@Nonnull
	private static String snapshot(@Nullable FormattedMessage message) {
		StringBuilder out = new StringBuilder();
		appendSnapshot(message, out, true);
		return out.toString();
	}

	private static void appendSnapshot(
			@Nullable FormattedMessage message,
			@Nonnull StringBuilder out,
			boolean root
	) {
		if (message == null) {
			out.append("null");
			return;
		}

		// Wrappers are replaced by their children, so a block and the same block nested in an
		// empty wrapper give the same string. At the root the first raw newline child is also
		// skipped, so a stored block that begins with its separating newline can match the freshly
		// generated message.
		if (isTransparentWrapper(message)) {
			appendChildrenSnapshot(message.children, out, root);
			return;
		}

		out.append('{');
		appendPart(out, "raw", message.rawText);
		appendPart(out, "id", message.messageId);
		appendPart(out, "color", message.color);
		appendPart(out, "bold", message.bold);
		appendPart(out, "italic", message.italic);

		if (message.params != null && !message.params.isEmpty()) {
			out.append("params[");
			message.params.keySet().stream()
					.sorted()
					.forEach(key -> appendPart(out, key, message.params.get(key)));
			out.append(']');
		}

		if (message.messageParams != null && !message.messageParams.isEmpty()) {
			out.append("messageParams[");
			message.messageParams.keySet().stream()
					.sorted()
					.forEach(key -> {
						out.append(key).append('=');
						appendSnapshot(message.messageParams.get(key), out, false);
					});
			out.append(']');
		}

		if (message.children != null && message.children.length > 0) {
			out.append("children[");
			appendChildrenSnapshot(message.children, out, false);
			out.append(']');
		}

		out.append('}');
	}

	private static void appendChildrenSnapshot(
			@Nullable FormattedMessage[] children,
			@Nonnull StringBuilder out,
			boolean skipLeadingNewLine
	) {
		if (children == null) {
			return;
		}

		boolean skippedNewLine = false;
		for (FormattedMessage child : children) {
			// Only the first raw newline is skipped, and only when the caller asks for it; any
			// later newline stays in the string.
			if (skipLeadingNewLine && !skippedNewLine && isRawNewLine(child)) {
				skippedNewLine = true;
				continue;
			}
			appendSnapshot(child, out, false);
		}
	}

	private static boolean isTransparentWrapper(@Nonnull FormattedMessage message) {
		return message.rawText == null
				&& message.messageId == null
				&& message.color == null
				&& message.bold == null
				&& message.italic == null
				&& (message.params == null || message.params.isEmpty())
				&& (message.messageParams == null || message.messageParams.isEmpty())
				&& message.children != null
				&& message.children.length > 0;
	}

	private static boolean isRawNewLine(@Nullable FormattedMessage message) {
		return message != null
				&& "\n".equals(message.rawText)
				&& message.messageId == null
				&& (message.children == null || message.children.length == 0);
	}

	private static void appendPart(@Nonnull StringBuilder out, @Nonnull String key, @Nullable Object value) {
		if (value != null) {
			out.append(key).append('=').append(value).append(';');
		}
	}

	/**
	 * True if any non-null key is present in the stack's metadata document; a null or empty key
	 * list returns false without reading metadata. A true result forces a rewrite so the keys get
	 * removed.
	 */
	private static boolean hasMetadataKeys(@Nonnull ItemStack stack, @Nullable Collection<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return false;
		}

		BsonDocument metadata = ItemStackUtils.getMetadataDocument(stack);
		if (metadata == null || metadata.isEmpty()) {
			return false;
		}

		for (String key : keys) {
			if (key != null && metadata.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	private record StripResult(@Nonnull Message message, boolean removed) {
		boolean empty() {
			return TooltipManager.isEmpty(message);
		}
	}

	/**
	 * A null message means the node was removed entirely.
	 */
	private record StripFormattedResult(@Nullable FormattedMessage message, boolean removed) {
		boolean empty() {
			return message == null;
		}
	}

	/**
	 * count covers all managed blocks found, topLevelCount those that were direct description
	 * children, firstSnapshot the snapshot of the first found, or empty when none.
	 */
	private record ExistingBlocks(int count, int topLevelCount, @Nonnull String firstSnapshot) {
		@Nonnull
		static ExistingBlocks empty() {
			return new ExistingBlocks(0, 0, "");
		}

		boolean canSkipUpdate() {
			return count == 1 && topLevelCount == 1;
		}
	}

	private static final class ExistingBlocksAccumulator {
		private int count;
		private int topLevelCount;
		private String firstSnapshot = "";

		/**
		 * Only the first block's snapshot is kept; with two or more blocks canSkipUpdate is false
		 * anyway, so later snapshots are never needed.
		 */
		void add(@Nonnull String snapshot, boolean topLevel) {
			if (count == 0) {
				firstSnapshot = snapshot;
			}
			count++;
			if (topLevel) {
				topLevelCount++;
			}
		}

		@Nonnull
		ExistingBlocks toExistingBlocks() {
			return new ExistingBlocks(count, topLevelCount, firstSnapshot);
		}

	}
}
