/*
 * Turns the local, dongle and serial target flags into containers taken from an IContainerManager.
 * selectSingleContainer demands exactly one matching container, while selectMultipleContainers
 * returns whatever the chosen source holds. Both throw IllegalArgumentException when more than one
 * flag is set, and both treat a null or blank serial as absent.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.IContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ContainerSelection
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final IContainerManager containerManager;

    public ContainerSelection(IContainerManager containerManager)
    {
        this.containerManager = containerManager;
    }

    public IContainer selectSingleContainer(boolean local, boolean dongle, String serial)
    {
        // At most one of local, dongle and a non-blank serial may be set. For example, local plus
        // serial "X" throws, while local plus a serial of only spaces does not.
        if ((local && dongle)
            || (serial != null && !serial.isBlank() && (local || dongle)))
        {
            throw new IllegalArgumentException(Messages.getString("cli.error.moreThanOneContainerParameter"));
        }

        if (local)
        {
            Collection<IContainer> localContainers = containerManager.getLocalContainers(true);
            return getSingleContainer(localContainers);
        }

        if (dongle)
        {
            Collection<IContainer> dongleContainers = containerManager.getDongleContainers();
            return getSingleContainer(dongleContainers);
        }

        // A serial lookup that finds nothing throws the not-found error instead of returning null.
        if (serial != null && !serial.isBlank())
        {
            Optional<IContainer> device = containerManager.getContainerBySerial(serial);
            return device.orElseThrow(() -> new IllegalArgumentException(Messages.getString("cli.error.containerNotFound")));
        }

        // With no flag set, every container is a candidate, so this only succeeds when exactly one
        // container exists.
        Collection<IContainer> allContainers = containerManager.getAllContainers();
        return getSingleContainer(allContainers);
    }

    public Collection<IContainer> selectMultipleContainers(boolean local, boolean dongle, String serial)
    {
        if ((local && dongle)
            || (serial != null && !serial.isBlank() && (local || dongle)))
        {
            throw new IllegalArgumentException(Messages.getString("cli.error.moreThanOneContainerParameter"));
        }

        if (local)
        {
            return containerManager.getLocalContainers(true);
        }

        if (dongle)
        {
            return containerManager.getDongleContainers();
        }

        if (serial != null && !serial.isBlank())
        {
            Optional<IContainer> device = containerManager.getContainerBySerial(serial);
            IContainer container = device.orElseThrow(() -> new IllegalArgumentException(Messages.getString("cli.error.containerNotFound")));
            // The container is wrapped in a one-element list, so every branch returns a
            // collection.
            return Collections.singletonList(container);
        }

        LOGGER.info(Messages.getString("cli.info.allContainers"));
        return containerManager.getAllContainers();
    }

    /**
     * An empty collection gives the not-found error and two or more give the multiple-containers
     * error. For example, two local containers with the local flag fail rather than one being
     * picked.
     */
    private static IContainer getSingleContainer(Collection<IContainer> containers)
    {
        if (containers.isEmpty())
        {
            throw new IllegalArgumentException(Messages.getString("cli.error.containerNotFound"));
        }
        if (containers.size() > 1)
        {
            throw new IllegalArgumentException(Messages.getString("cli.error.multipleContainers"));
        }
        return containers.iterator().next();
    }
}
