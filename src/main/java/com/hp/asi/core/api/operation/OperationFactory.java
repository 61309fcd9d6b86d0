package com.hp.asi.core.api.operation;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * The OperationFactory factory is used to obtain {@link Operation} instances
 * and invoke operation on behalf of a user.
 *
 */
public interface OperationFactory {

    /**
     * Find an {@link Operation} by the passed in operation identifier.
     *
     * @param id - comprised of target_type.operation_name
     *             valid target types: Virtual_Machine, Array, vDisk, Volume,
     *                                 others specified in UI documentation
     *                Ex: Array.SynchronousNewClone
     * @return Operation
     */
    Operation getOperation(String id) throws RemoteException;

    /**
     * Invoke an operation (result will not be returned immediately).
     *
     * @param targetType - one of:
     *                     Virtual_Machine, Array, Virtual_Disk, Volume
     * @param params     - input parameters
     * @return OperationResult - success or failure
     */
    OperationResult invokeOperation(String targetType,
                                    Map<String, String> params,
                                    String flowId) throws RemoteException;

}
