package com.vallaria.yoyodata.bean

import com.vallaria.yoyodata.bean.base.BaseBean

/**
 * One entry of the keyword match table (IconMatchDto.match).
 */
class IconMatchInfo : BaseBean()
