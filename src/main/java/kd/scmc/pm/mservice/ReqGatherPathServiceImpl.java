/*
 * Exposes the request-summary path lookup as a JSON-in, JSON-out service, in a batch form and a
 * single-record form. Both entry points turn the caller's JSON into InParameter objects and reject
 * input that lacks org, material, kind or uniqueKey. Valid input goes as a list to
 * ReqSumPathHelper.queryReqGatherPath, and the OutParameter list it returns is wrapped in
 * InvokeResult.success and serialized. Parse and validation failures come back as a serialized
 * InvokeResult.failure with a localized message instead of being thrown.
 */
package kd.scmc.pm.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.business.helper.ReqSumPathHelper;
import kd.scmc.pm.business.helper.ReqSumPathHelper.InParameter;
import kd.scmc.pm.business.helper.ReqSumPathHelper.OutParameter;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.mservice.api.ReqGatherPathService;

/**
 * 需求申请汇总路径接口实现类
 */
public class ReqGatherPathServiceImpl implements ReqGatherPathService {

    /** 日志 */
    private static final Log log = LogFactory.getLog(ReqGatherPathServiceImpl.class);

    /**
     * Batch entry point: the whole request gets one failure result if any element fails the
     * required-field check or if the list holds more than 100000 elements. Otherwise all elements
     * go to the helper in a single call, and the serialized result is logged before it is
     * returned.
     */
    @Override
    public String queryReqGatherPath(final String parameter) {
        // 记录本次传递过来的参数，方便出现问题后和传入参数的进行比对
        log.info("【需求申请汇总路径的】服务的请求的参数如下  --> {}", parameter);
        // Declared outside the try so that the list parsed inside it can still be passed to the
        // helper after the validation block.
        List<InParameter> parameterList = null;// 定义待转换的参数
        try {
            // 将json格式转换为入参的pojo
            parameterList =
                SerializationUtils.fromJsonStringToList(parameter, ReqSumPathHelper.InParameter.class);
            // 先检查，传入的参数是否规范，避免传入空的，或者其他的一些参数导致后续问题
            boolean checkResult = this.checkInParameter(parameterList);
            // checkInParameter returns true for invalid input, so true here means reject.
            if (checkResult) {
                return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("传递的请求参数的JSON数据，不符接口要求，请您仔细阅读接口文档并检查参数类型。",
                    "ReqGatherPathServiceImpl_0", "scmc-pm-mservice", new Object[0])));
            }
            // 限制单次请求的批量大小
            if (parameterList.size() > 100000) {
                // The limit is strict: exactly 100000 elements are accepted and 100001 are
                // refused.
                return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("接口请求批量最大不能超过10万。",
                    "ReqGatherPathServiceImpl_1", "scmc-pm-mservice", new Object[0])));
            }
        } catch (Exception e) {
            // Any exception from parsing or checking ends here, including JSON that cannot be
            // mapped to InParameter, and it gets the same message key ReqGatherPathServiceImpl_0
            // as a failed field check.
            String result = SerializationUtils.toJsonString(InvokeResult.failure(ResManager
                .loadKDString("传递的请求参数的JSON数据，不符接口要求，请您仔细阅读接口文档并检查参数类型。", "ReqGatherPathServiceImpl_0",
                    "scmc-pm-mservice", new Object[0])));
            // String.valueOf turns a null exception message into text, because concat would throw
            // a NullPointerException on null.
            log.error("传递的参数json中,存在如下问题:".concat(String.valueOf(e.getLocalizedMessage())));
            return result;
        }
        // 执行核心的需求申请汇总路径的查询和匹配
        List<OutParameter> outParameterList = ReqSumPathHelper.queryReqGatherPath(parameterList);
        // 将返回的结果进行json格式转换返回给调用方
        String outResultStr = SerializationUtils.toJsonString(InvokeResult.success(outParameterList));
        // Only the success path logs the response; failure responses return without this log line.
        log.info("【需求申请汇总路径的】服务的返回的参数如下  --> {}", outResultStr);
        return outResultStr;
    }

    /**
     * Single-record variant: it parses one InParameter object instead of an array and applies the
     * same required-field rule. It then wraps the object in a one-element list so the batch helper
     * can be reused. No size limit applies, and the response is not logged.
     */
    @Override
    public String singleQueryReqGatherPath(final String parameter) {
        // 记录本次传递过来的参数，方便出现问题后和传入参数的进行比对
        log.info("【需求申请汇总路径的】服务的请求的参数如下  --> " + parameter);
        InParameter inParameter = null; // 定义待转换的参数
        try {
            // If parsing yields null, the field check below throws, and the catch turns that into
            // the usual failure response.
            inParameter =
                SerializationUtils.fromJsonString(parameter, ReqSumPathHelper.InParameter.class);
            // 先检查，传入的参数是否规范，避免传入空的，或者其他的一些参数导致后续问题
            boolean checkResult = this.checkInParameter(inParameter);
            if (checkResult) {
                return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("传递的请求参数的JSON数据，不符接口要求，请您仔细阅读接口文档并检查参数类型。",
                    "ReqGatherPathServiceImpl_0", "scmc-pm-mservice", new Object[0])));
            }
        } catch (Exception e) {
            String result = SerializationUtils.toJsonString(InvokeResult.failure(ResManager
                .loadKDString("传递的请求参数的JSON数据，不符接口要求，请您仔细阅读接口文档并检查参数类型。", "ReqGatherPathServiceImpl_0",
                    "scmc-pm-mservice", new Object[0])));
            log.error("传递的参数json中,存在如下问题:".concat(String.valueOf(e.getLocalizedMessage())));
            return result;
        }
        // 构建一个参数集合
        List<InParameter> inParameterList = new ArrayList<>(16);
        // The list exists only to fit the helper's List signature; its initial capacity of 16 does
        // not matter for one element.
        inParameterList.add(inParameter);
        // 执行核心的需求申请汇总路径的查询和匹配
        List<OutParameter> outParameterList = ReqSumPathHelper.queryReqGatherPath(inParameterList);
        // 将返回的结果进行json格式转换返回给调用方：需求申请汇总路径的信息
        return SerializationUtils.toJsonString(InvokeResult.success(outParameterList));
    }

    /**
     * 核心参数检查，对于传入的参数的核心数据不做空使用，避免产生后续问题
     * 
     * @param parameterList 待检查参数
     * @return boolean true:传递的参数不符合规范 false:传递的参数合规
     */
    private boolean checkInParameter(final List<InParameter> parameterList) {
        // The flag starts false, so an empty or null list counts as valid here.
        boolean flag = false;
        if (parameterList == null) {
            return flag;
        }
        // The loop stops at the first offending element, so one bad entry invalidates the whole
        // batch; for example, three entries where only the second lacks material give true.
        for (InParameter parameter : parameterList) {
            Long org = parameter.getOrg();// 获取核心字段：组织
            Long material = parameter.getMaterial();// 获取核心字段：物料
            String kind = parameter.getKind();// 获取核心字段：业务类型
            String uniqueKey = parameter.getUniqueKey();// 获取核心字段：唯一标记
            // Blank covers null, empty and whitespace-only strings for uniqueKey and kind, while
            // org and material only need to be non-null, so an id of zero still passes.
            if ((org == null) || (material == null) || StringUtils.isBlank(uniqueKey)
                || StringUtils.isBlank(kind)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 核心参数检查，对于单独传入的参数的核心数据不做空使用，避免产生后续问题
     * 
     * @param parameter 待检查参数
     * @return boolean true:传递的参数不符合规范 false:传递的参数合规
     */
    private boolean checkInParameter(final InParameter parameter) {
        // A null parameter makes the first getter throw a NullPointerException, which the caller's
        // catch turns into a failure response.
        boolean flag = false;
        Long org = parameter.getOrg();// 获取核心字段：组织
        Long material = parameter.getMaterial();// 获取核心字段：物料
        String kind = parameter.getKind();// 获取核心字段：业务类型
        String uniqueKey = parameter.getUniqueKey();// 获取核心字段：唯一标记
        // Same required-field rule as the list version, applied to one record.
        if ((org == null) || (material == null) || StringUtils.isBlank(uniqueKey) || StringUtils.isBlank(kind)) {
            flag = true;
        }
        return flag;
    }
}
