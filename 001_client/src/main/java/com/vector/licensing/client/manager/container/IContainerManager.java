/*
 * Declares lookups of license containers, grouped as dongle, local and network containers, with
 * network lookups narrowed to one server if wanted. Lookups by serial string return an Optional,
 * which is empty when no container matches.
 */
package com.vector.licensing.client.manager.container;

import com.vector.licensing.client.model.IContainer;

import java.util.Collection;
import java.util.Optional;

public interface IContainerManager {

  Collection<IContainer> getAllContainers();

  Collection<IContainer> getDongleContainers();

  Collection<IContainer> getLocalContainers(boolean create);

  Collection<IContainer> getNetworkContainers();

  Collection<IContainer> getNetworkContainers(String server);

  Optional<IContainer> getContainerBySerial(String serial);

  Optional<IContainer> getLocalContainerBySerial(String serial);

  Optional<IContainer> getDongleContainerBySerial(String serial);

}
