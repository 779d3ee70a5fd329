package payment

/** 一次支付/签约所需的数据，由各支付渠道实现。 */
interface PayInfo
