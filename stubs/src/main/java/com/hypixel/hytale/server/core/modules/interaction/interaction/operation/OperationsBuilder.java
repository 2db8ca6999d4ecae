// Stand-in for the Hytale server API (not the real server): compiles interactions into a flat list of operations and jumps.
package com.hypixel.hytale.server.core.modules.interaction.interaction.operation;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import java.util.ArrayList;
import java.util.List;

public class OperationsBuilder {
    /** An interaction to tick (with the labels it may jump to), or a jump when interaction is null. */
    public record Operation(Interaction interaction, Label[] labels, Label target) {
    }

    private final List<Operation> operations = new ArrayList<>();

    public void addOperation(Interaction operation, Label... labels) {
        operations.add(new Operation(operation, labels, null));
    }

    public Label createUnresolvedLabel() {
        return new Label();
    }

    public void jump(Label label) {
        operations.add(new Operation(null, new Label[0], label));
    }

    public void resolveLabel(Label label) {
        label.index = operations.size();
    }

    public List<Operation> build() {
        return List.copyOf(operations);
    }
}
