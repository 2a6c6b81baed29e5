package kd.scmc.pm.vmi.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * VMI微服务: pushes source bills to ownership-transfer bills and undoes them, and settles transfer bills in real
 * time.
 */
public interface VMIService {
    Map<String, Object> checkGenerateTransferBill(String srcEntity, List<Long> ids);

    Map<String, Object> generateTransferBill(String srcEntity, List<Long> ids, Map<String, Object> checkParam);

    Map<String, Object> checkDeleteTransferBill(String srcEntity, List<Long> ids);

    Map<String, Object> deleteTransferBill(String srcEntity, List<Long> ids, Map<String, Object> checkParam);

    void AsyncExecuteVMISettle(List<Long> transferBillIds);
}
